package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app231334.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache driven through AudioCacheService's intents, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev137436.app231334.";
    private static final String X = P + "extra.";
    private static final byte[] SONG = bytes(3 << 20);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /** One instance per service class, as the system keeps them. */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private int startId;
    private ServiceController<AudioCacheService> cache;

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i % 251);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/song.mp3", "audio/mpeg", SONG);
        serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        server.createContext("/slow.mp3", ex -> {   // half the body, then the rest once released
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 4 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[2 << 20]);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(P + "FileDownloader.broadcast." + a);
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (String f : new String[] {"audio_cache.dat", "Radio15833_cache.dat"}) AudioCacheService.putCacheMap(f, null);
        cache = newCacheService();
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private ServiceController<AudioCacheService> newCacheService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, c);
        return c;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String fromUri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", fromUri);
        start(intent);
    }

    /** Delivers an intent to its service, creating it on first use, then those it started in turn. */
    private void start(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = running.get(cls);
            if (c == null) running.put(cls, c = Robolectric.buildService(cls, intent).create());
            c.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) start(next);
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) start(next);
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : events) if (i.getAction().equals(P + action)) list.add(i);
        return list;
    }

    private String download(String path, PendingIntent autoplay) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", url(path));
        intent.putExtra(X + "AUTOPLAY", autoplay != null);
        intent.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        start(intent);
        await("downloaded", () -> !got("AudioCache.broadcast.DOWNLOADED").isEmpty());
        return got("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String path = download("/song.mp3", play);

        assertEquals(new File(app.getFilesDir(), "audio/song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(SONG.length, got("FileDownloader.broadcast.PROGRESS").get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        CacheItem item = cache.get().getItem(url("/song.mp3"));
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertEquals(path, cache.get().getFilePath(item.fileName));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asked again, the cached file is reported without leaving the service in the foreground,
        // and the first cache file chosen keeps what was gathered before it.
        send("DOWNLOAD", url("/song.mp3"));
        assertEquals(path, got("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        cache.get().switchFile("audio_cache.dat");
        assertTrue(cache.get().isCached(url("/song.mp3")));
    }

    @Test
    public void htmlResponseIsRejected() throws Exception {
        send("DOWNLOAD", url("/page.mp3"));
        await("error", () -> !got("AudioCache.broadcast.ERROR").isEmpty());

        assertEquals(CacheState.ERROR, cache.get().getItem(url("/page.mp3")).state);
        assertFalse(new File(app.getFilesDir(), "audio/page.mp3").exists());
    }

    @Test
    public void cancelEndsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        await("progress", () -> !got("FileDownloader.broadcast.PROGRESS").isEmpty());
        cache.get().cancelDownload(uri);
        start(shadowOf(app).getNextStartedService());
        int cancelId = startId;
        release.countDown();
        // The worker stops after its next chunk, then takes the queued cancel intent.
        await("cancel handled", () -> got("FileDownloader.broadcast.CANCELLED").size() == 2
                && shadowOf(running.get(FileDownloader.class).get()).getStopSelfId() == cancelId);

        assertEquals(CacheState.CANCELLED, cache.get().getItem(uri).state);
        assertTrue(got("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(got("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = download("/song.mp3", null);
        send("DELETE", url("/song.mp3"));
        await("deleted", () -> !got("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(path, got("AudioCache.broadcast.DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().getItem(url("/song.mp3")).saved);
    }

    private static String describe(CacheItem i) {
        return i.fileName + "|" + i.saved + "|" + i.state + "|" + i.progress;
    }

    private void save(String fileName) throws InterruptedException {
        int saved = got("AudioCache.broadcast.SAVED").size();
        Intent intent = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        intent.putExtra(X + "FILENAME", fileName);
        start(intent);
        await("saved", () -> got("AudioCache.broadcast.SAVED").size() > saved);
    }

    @Test
    public void indexSurvivesSaveMergeAndLoad() throws Exception {
        String song = url("/song.mp3"), other = url("/other.mp3");
        download("/song.mp3", null);
        cache.get().setStatus(other, CacheState.QUEUED);
        cache.get().setProgress(other, 42);
        String expected = describe(cache.get().getItem(song)) + describe(cache.get().getItem(other));
        save("Radio15833_cache.dat");    // a legacy per-screen file
        cache.destroy();
        AudioCacheService.putCacheMap("Radio15833_cache.dat", null);    // as in a new process

        cache = newCacheService();
        cache.get().switchFile("audio_cache.dat");      // not written yet
        cache.get().mergeAndDelete("Radio15833_cache.dat");
        await("merged", () -> !got("AudioCache.broadcast.LOADED").isEmpty());
        await("legacy deleted", () -> !app.getFileStreamPath("Radio15833_cache.dat").exists());
        save("");
        cache.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        cache = newCacheService();
        cache.get().switchFile("audio_cache.dat");
        await("loaded", () -> got("AudioCache.broadcast.LOADED").size() == 2);
        assertEquals(expected, describe(cache.get().getItem(song)) + describe(cache.get().getItem(other)));
        assertTrue(new File(cache.get().getFilePath(song)).exists());
    }
}
