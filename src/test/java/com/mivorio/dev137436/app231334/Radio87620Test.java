package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app231334.stubs.RadioServer;
import com.mivorio.dev137436.app231334.stubs.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Radio87620 with the real AudioService and AudioCacheService bound, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = Radio87619Test.ManagedDialogs.class)  // Android's managed dialogs
public class Radio87620Test {
    private static final String P = "com.mivorio.dev137436.app231334.";
    private final RadioServer radio = new RadioServer(8765);
    private ServiceHost services;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio87620> controller;
    private Radio87620 screen;

    @Before
    public void setUp() throws Exception {
        radio.start();
        services = new ServiceHost(RuntimeEnvironment.getApplication());
        audio = services.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        cache = services.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        for (String url : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio87620_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        controller = Robolectric.buildActivity(Radio87620.class).setup();
        screen = controller.get();
        services.settle(5000);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache's file maps are process-wide: leave no receiver or map behind.
        controller.pause().stop().destroy();
        cache.onDestroy();
        audio.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        radio.stop();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row's context menu item "Track info" and waits for the info dialog. */
    private TextView[] trackInfo(int index) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        long end = System.currentTimeMillis() + 10000;
        while (!screen.showingTrackInfo && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return new TextView[] {dialog.findViewById(R.id.title_text), dialog.findViewById(R.id.shoutcast_text)};
    }

    @Test
    public void opensWithTitleStationsAndAd() {
        assertEquals("Radio Stations", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Rock Radio", ((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("Broken Radio", ((AudioListAdapter) list.getAdapter()).getItem(3).title);
        LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void tapPlaysPauseBlinksStopClears() throws Exception {
        row(0).performClick();
        services.settle(5000);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Rock Radio", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        view(R.id.pause).performClick();
        services.settle(5000);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        int shown = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, view(R.id.time_current).getVisibility());

        view(R.id.stop).performClick();
        services.settle(5000);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsAndSavesModes() throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        services.settle(5000);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.settle(5000);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void cacheSyncMarksThePlayingStationWhenTheCacheConnects() throws Exception {
        row(2).performClick();
        services.settle(5000);
        String url = audio.getCurrentItem().url;
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
        controller.pause().stop().restart().resume();
        long end = System.currentTimeMillis() + 10000;
        while (cache.getItem(url).state != CacheItem.CacheState.STREAMING && System.currentTimeMillis() < end) {
            services.settle(1000);
            Thread.sleep(20);
        }
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(url).state);
    }

    @Test
    public void trackInfoShowsStatusRemembersBrokenStationAndSurvivesRecreation() throws Exception {
        try (InputStream listener = new URL(radio.streamUrl("rock")).openStream()) {
            listener.read();
            TextView[] info = trackInfo(0);
            assertTrue(info[0].getText().toString(),
                info[0].getText().toString().matches("(?s)Rock Radio\\s+(Loud Avenue - Engines|Static Hearts - Overdrive)"));
            String status = info[1].getText().toString();
            assertTrue(status, status.contains("The station is online") && status.contains("Listeners: 1 (1 unique)")
                && status.contains("Maximum listeners: 64") && status.contains("Bitrate: 192 kbit/s"));

            controller.recreate().visible();
            screen = controller.get();
            services.settle(5000);
            Dialog restored = ShadowDialog.getLatestDialog();
            assertSame(screen, restored.getOwnerActivity());
            assertTrue(restored.isShowing());
            assertEquals(status, ((TextView) restored.findViewById(R.id.shoutcast_text)).getText().toString());
            restored.cancel();
        }

        String broken = radio.streamUrl("broken");
        TextView[] info = trackInfo(3);
        assertEquals("Broken Radio", info[0].getText().toString());
        assertEquals(View.GONE, info[1].getVisibility());
        assertEquals(broken, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().cancel();
        // Not fetched again: with the server gone, a fetch could not open the dialog.
        radio.stop();
        assertEquals("Broken Radio", trackInfo(3)[0].getText().toString());
    }
}
