package com.mivorio.dev137436.app231334.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside Shoutcast radio stations that the screens list. It serves, on
 * 127.0.0.1, for each station:
 * <ul>
 * <li>{@code /<station>/stream}: an endless MP3 stream (silent MPEG-1 Layer III frames at the
 * station's bitrate, sent in real time), as a Shoutcast server sends it;</li>
 * <li>{@code /<station>/listen.pls}: a playlist pointing at that stream;</li>
 * <li>{@code /<station>/7.html}: the Shoutcast status line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * computed from the clients connected to the stream now, the peak since start, the station's
 * limit and bitrate, and the title it plays at this moment.</li>
 * </ul>
 * Station "broken" streams too, but its 7.html is an HTML page that is no status page.
 * The port comes from the system property {@code radio.port} (default 8765; 0 = any free port).
 */
public final class RadioServer {
    public static final String PORT_PROPERTY = "radio.port";
    public static final int DEFAULT_PORT = 8765;
    /** How long each title of a station plays. */
    private static final long TITLE_MILLIS = 180000L;
    /** MPEG-1 Layer III bitrates (kbit/s) by header index. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** One station: its limits, its titles and the clients listening now. */
    private static final class Station {
        final String name;
        final int bitrate;
        final int maxListeners;
        final boolean broken;
        final String[] titles;
        final List<InetAddress> listeners = new ArrayList<>();
        int peakListeners;

        Station(String name, int bitrate, int maxListeners, boolean broken, String... titles) {
            this.name = name;
            this.bitrate = bitrate;
            this.maxListeners = maxListeners;
            this.broken = broken;
            this.titles = titles;
        }
    }

    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final int requestedPort;
    private final long startedAt = System.currentTimeMillis();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    /** A server on the port of the setting. */
    public RadioServer() {
        this(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    public RadioServer(int port) {
        requestedPort = port;
        addStation(new Station("jazz", 128, 32, false, "Quiet Keys - Blue Hour, Live", "The Late Trio - Rain, Again", "Ella North - Slow Lights"));
        addStation(new Station("news", 64, 16, false, "Morning Headlines", "Weather and Traffic"));
        addStation(new Station("rock", 192, 64, false, "Loud Avenue - Engines", "Static Hearts - Overdrive"));
        addStation(new Station("classic", 160, 24, false, "Nocturne in E flat", "Symphony No. 40, Allegro"));
        addStation(new Station("broken", 96, 8, true, "Unknown"));
    }

    private void addStation(Station station) {
        stations.put(station.name, station);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        // Every listener holds a thread for as long as it stays connected.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public String streamUrl(String station) {
        return "http://127.0.0.1:" + getPort() + "/" + station + "/stream";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Station station = parts.length == 3 ? stations.get(parts[1]) : null;
        try {
            if (station == null) {
                send(exchange, 404, "text/plain", "No such station");
            } else if ("stream".equals(parts[2])) {
                stream(exchange, station);
            } else if ("listen.pls".equals(parts[2])) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(station.name) + "\nTitle1=" + station.name + "\nLength1=-1\nVersion=2\n");
            } else if ("7.html".equals(parts[2])) {
                send(exchange, 200, "text/html", station.broken ? "<html><head><title>" + station.name + "</title></head></html>" : "<html><body>" + status(station) + "</body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    /** The 7.html values, from the station's state now. */
    private synchronized String status(Station station) {
        String title = station.titles[(int) ((System.currentTimeMillis() - startedAt) / TITLE_MILLIS % station.titles.length)];
        return station.listeners.size() + "," + (running ? 1 : 0) + "," + station.peakListeners + "," + station.maxListeners + "," + new HashSet<>(station.listeners).size() + "," + station.bitrate + "," + title;
    }

    /** Sends silent MP3 frames in real time until the client goes away or the server stops. */
    private void stream(HttpExchange exchange, Station station) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (station.listeners.size() >= station.maxListeners) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            station.listeners.add(client);
            station.peakListeners = Math.max(station.peakListeners, station.listeners.size());
        }
        try {
            // One MPEG-1 Layer III frame at 48 kHz, mono: 1152 samples (24 ms) in 3 bytes per kbit/s.
            // All-zero side information and main data decode to silence.
            byte[] frame = new byte[3 * station.bitrate];
            int index = 0;
            while (BITRATES[index] != station.bitrate) {
                index++;
            }
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) ((index << 4) | 0x04);
            frame[3] = (byte) 0xC0;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", station.name);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(station.bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running) {
                // Ten frames every 240 ms.
                for (int i = 0; i < 10; i++) {
                    out.write(frame);
                }
                out.flush();
                Thread.sleep(240);
            }
        } catch (IOException | InterruptedException e) {
            // The client hung up or the server stops.
        } finally {
            synchronized (this) {
                station.listeners.remove(client);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer();
        radio.start();
        for (String station : radio.stations.keySet()) {
            System.out.println(radio.streamUrl(station));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(radio::stop));
    }
}
