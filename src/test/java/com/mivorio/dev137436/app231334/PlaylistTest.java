/*
 * Checks that a Playlist survives a save and reload through PlaylistLoader, and that
 * PlaylistExpander turns remote playlist files into the streams they list. The first test builds a
 * two-item playlist with the expander, sets its modes and current index, and saves it to the app's
 * files directory. A fresh loader then reads it back, reports the file's age through its
 * timestamp, and throws on a missing name. The second test serves a .pls and an .m3u body from a
 * local HttpServer on a free port and expects their entries in input order. It also expects build
 * to give null when one entry cannot be fetched.
 */
package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loaderSavesReadsBackAndReportsAge() throws Exception {
        // The expander takes four parallel arrays (URLs, titles, descriptions, type names), so
        // index i of each describes the same entry.
        Playlist saved = new Playlist.PlaylistExpander("owner", "Radio/list").expand(
                new String[]{"http://127.0.0.1:1/a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"file", "asset"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 1 is the second item. The reloaded playlist must report the same index.
        saved.setCurrentIndex(1);
        // The loader writes under a bare name in the context's files directory, the same place the
        // backdating step below looks for list.json.
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "list.json");
        Playlist read = loader.toPlaylist(context);
        // The modes, the index, and each item's description are asserted one by one after this,
        // beside the playlist and item identity checks.
        assertTrue(read.isSamePlaylist(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(read.getItem(i).isSameAs(saved.getItem(i)));
            assertEquals(saved.getItem(i).description, read.getItem(i).description);
        }

        // The managers judge age as now - timestamp against the max age they were asked for.
        long maxAge = 86400000L;
        // The file is backdated by 2 × 86400000 = 172800000 ms. setLastModified returns false when
        // it cannot change the time, and the age check below would then mean nothing, so that
        // result is asserted.
        assertTrue(new File(context.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 2 * maxAge));
        Playlist.PlaylistLoader old = new Playlist.PlaylistLoader();
        old.open(context, "list.json");
        // The loader's timestamp must come from the file's modification time. 172800000 ms in the
        // past is past the 86400000 ms limit, with ample margin for the time the test takes.
        assertTrue(System.currentTimeMillis() - old.timestamp > maxAge);

        // open on a fresh loader fails with FileNotFoundException when the name does not exist.
        // Nothing is created for the name.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().open(context, "missing.json"));
    }

    @Test
    public void expandsPlaylistFilesIntoTheirStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The .pls body lists two streams. Each FileN pairs with its TitleN.
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/s1\nTitle1=One\n"
                + "File2=http://127.0.0.1:1/s2\nTitle2=Two\nVersion=2\n");
        serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1:1/s3\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both playlist entries have empty titles, so their items take titles from the fetched
            // files: One, Two and Three. The stream entry keeps its own title, Live.
            Playlist playlist = new Playlist.PlaylistExpander("owner", "Radio/list").expand(
                    new String[]{base + "/radio.pls", base + "/radio.m3u", "http://127.0.0.1:1/live"},
                    new String[]{"", "", "Live"}, new String[]{"d1", "d2", "d3"},
                    new String[]{"playlist", "playlist", "stream"}).build();
            // Three inputs give four items: two from the .pls, one from the .m3u, and the plain
            // stream.
            assertEquals(4, playlist.size());
            String[] urls = {"http://127.0.0.1:1/s1", "http://127.0.0.1:1/s2", "http://127.0.0.1:1/s3", "http://127.0.0.1:1/live"};
            String[] titles = {"One", "Two", "Three", "Live"};
            for (int i = 0; i < 4; i++) {
                assertEquals(urls[i], playlist.getUrl(i));
                assertEquals(titles[i], playlist.getItem(i).title);
                // Streams found in expanded files report a live-stream type, as the entry given as
                // "stream" does.
                assertTrue(playlist.getItem(i).trackType.isLiveStream());
            }
            // An entry that cannot be fetched fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander("owner", "Radio/list").expand(new String[]{base + "/none.pls"},
                    new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // The server is stopped in finally with no delay, so its port is freed even when an
            // assertion fails.
            server.stop(0);
        }
    }

    /**
     * Registers a handler that answers every request on the path with status 200 and the body in
     * UTF-8. The length is declared before writing, and closing the stream ends the exchange.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
