/*
 * Runs two background metadata lookups end to end: ShoutcastInfoTask against a local RadioServer,
 * and AssetInfoTask against asset descriptors whose tags are registered with Robolectric's
 * shadowed MediaMetadataRetriever. Each test hands a Recorder to a task and runs it through run,
 * which waits for the background work and then idles the main looper. The test then compares the
 * ordered callback names. The radio server is started before and stopped after every test, so no
 * test sees listeners left over from another.
 */
package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev137436.app231334.stubs.RadioServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups: Shoutcast status against the stand-in radio server, tags of asset files
 * through the shadowed MediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Port 0 lets the server take any free port, so tests never clash with a fixed one; URLs
     * therefore have to come from streamUrl after start.
     */
    private final RadioServer radio = new RadioServer(0);

    /** Records the callbacks in order, each checked to arrive on the main thread. */
    static class Recorder<T> implements BackgroundTaskListener<T> {
        final List<String> calls = new ArrayList<>();
        T result;

        private void record(String call) {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            calls.add(call);
        }

        /**
         * The result is stored before it is recorded, so a test that reads result after seeing the
         * "result" entry gets the value.
         */
        @Override public void onResult(T result) { this.result = result; record("result"); }
        @Override public void onFailure() { record("failure"); }
        @Override public void onNoMetadata(boolean noMetadata) { record("noMetadata " + noMetadata); }
        @Override public void onError(String url, int code) { record("error " + url + " " + code); }
    }

    @SafeVarargs
    private static <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
        // get bounds the wait for the background part to 20 seconds and rethrows its exception.
        // idle then runs whatever the task posted to the main looper, where Recorder requires its
        // callbacks, so calls must be checked only after run returns.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        radio.start();
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    @Test
    public void shoutcastStatusCountsTheConnectedListener() throws Exception {
        try (InputStream stream = new URL(radio.streamUrl("jazz")).openStream()) {
            // Reading the first byte, the 0xFF that opens each MP3 frame, shows the server has
            // already added this connection to the station's listeners, so the status requested
            // next counts one.
            assertEquals(0xFF, stream.read());
            Recorder<ShoutcastInfo> listener = new Recorder<>();
            run(new ShoutcastInfoTask(listener), radio.streamUrl("jazz"));
            assertEquals(List.of("result"), listener.calls);
            ShoutcastInfo info = listener.result;
            // One open jazz stream gives current 1, status 1 while running, unique 1 and peak 1,
            // against jazz's limit of 32 and bitrate of 128. These are listed in a different order
            // from the status line's fields.
            assertEquals(List.of(1, 1, 1, 1, 32, 128), List.of(info.status, info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
            // The title keeps its comma.
            assertEquals("Quiet Keys - Blue Hour, Live", info.getStreamTitle());
        }
    }

    @Test
    public void badStatusPagesGiveErrorThenEmptyAndUnreachableHostGivesFailure() throws Exception {
        Recorder<ShoutcastInfo> broken = new Recorder<>();
        run(new ShoutcastInfoTask(broken), radio.streamUrl("broken"));
        // The broken station answers 7.html with an HTML page that has no status line. The task is
        // expected to report error -1 with the requested URL and still deliver the shared
        // ShoutcastInfo.empty() instance as its result.
        assertEquals(List.of("error " + radio.streamUrl("broken") + " -1", "result"), broken.calls);
        assertSame(ShoutcastInfo.empty(), broken.result);

        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            // Only three fields, one of them not a number: this is expected to give error -3
            // rather than the -1 of a page with no status line.
            byte[] body = "<html><body>3,1,oops</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        String garbledUrl = "http://127.0.0.1:" + garbled.getAddress().getPort() + "/";
        Recorder<ShoutcastInfo> bad = new Recorder<>();
        try {
            run(new ShoutcastInfoTask(bad), garbledUrl);
        } finally {
            garbled.stop(0);
        }
        assertEquals(List.of("error " + garbledUrl + " -3", "result"), bad.calls);

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a loopback port that is very likely
        // unused, so the connection is refused and only onFailure is expected, with no result.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Recorder<ShoutcastInfo> unreachable = new Recorder<>();
        run(new ShoutcastInfoTask(unreachable), "http://127.0.0.1:" + closedPort + "/jazz/stream");
        assertEquals(List.of("failure"), unreachable.calls);
    }

    /** An asset descriptor over a small file, whose tags the shadowed retriever is told. */
    private static AssetFileDescriptor asset(String... tags) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Registered tags and exceptions are keyed by this DataSource, built from the descriptor
        // and its whole length, so they apply when the retriever is given that same descriptor and
        // range.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // Tags map by position to title, artist, album and year; passing fewer leaves the later
        // keys unset, and passing more than four overruns keys.
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
        // With no tags, the source is set to throw, so the retriever cannot read it at all.
        if (tags.length == 0) {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        }
        return fd;
    }

    @Test
    public void assetTagsAreReadAndUnreadableAssetFails() throws Exception {
        Recorder<TrackMetadata> tagged = new Recorder<>();
        run(new AssetInfoTask(tagged), asset("Night Train", "Ella North", "Slow Lights", "1998"));
        assertEquals(List.of("result"), tagged.calls);
        TrackMetadata tags = tagged.result;
        assertEquals(List.of("Night Train", "Ella North", "Slow Lights", "1998"), List.of(tags.title, tags.artist, tags.album, tags.year));

        Recorder<TrackMetadata> untagged = new Recorder<>();
        File file = File.createTempFile("plain", ".mp3");
        // An empty file with nothing registered is expected to give onNoMetadata(true) followed by
        // a result, whereas asset() with no tags throws and gives only a failure.
        run(new AssetInfoTask(untagged), new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0));
        assertEquals(List.of("noMetadata true", "result"), untagged.calls);

        Recorder<TrackMetadata> unreadable = new Recorder<>();
        run(new AssetInfoTask(unreadable), asset());
        assertEquals(List.of("failure"), unreadable.calls);
    }
}
