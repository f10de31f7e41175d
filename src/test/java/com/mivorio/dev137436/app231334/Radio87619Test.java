package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev137436.app231334.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Radio87619 driven as a user drives it, with the real playlist manager, AudioService and cache
 * service behind it and the stand-in radio server in front of the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio87619Test.ManagedDialogs.class)
public class Radio87619Test {
    /**
     * Robolectric's ShadowActivity prepares a dialog only when it creates it and keeps dialogs in
     * its own list; this runs Activity's own code, which prepares a dialog on every show and saves
     * and restores the shown ones across recreation, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }

        @Implementation protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    private static final String P = "com.mivorio.dev137436.app231334.";
    private static final String[] STATIONS = {"rock", "jazz", "news", "broken"};

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Radio87619_PlaylistManager manager;
    private ActivityController<Radio87619> controller;
    private Radio87619 screen;
    private int startId;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(8765);
        radio.start();
        for (String station : STATIONS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/" + station + "/stream"),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screen binds them with these intents (action START, player type 3 for audio).
        Intent audioBind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        Intent cacheBind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.get().onBind(audioBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.get().onBind(cacheBind));
        manager = Robolectric.buildIntentService(Radio87619_PlaylistManager.class).create().get();
        controller = Robolectric.buildActivity(Radio87619.class).setup();
        screen = controller.get();
        pump();
    }

    @After
    public void tearDown() {
        radio.stop();
        audio.destroy();
        cache.destroy();
        // The cache index the screen switched to lives in a process-wide map: gone, as in a new process.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Runs the started manager and audio intents and the main looper until all is quiet. */
    private void pump() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(Radio87619_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private void close(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    /** Long-press on a row, "Track info" in its context menu, then the info dialog once shown. */
    private AlertDialog trackInfo(int row) throws InterruptedException {
        list().getChildAt(row).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        shadowOf(items).performItemClick(0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTitleExpandedStationsAndAd() {
        assertEquals("Radio Playlists", screen.getTitle().toString());
        RecyclerView recycler = list();
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = {"Rock Radio", "Jazz Radio", "News Radio", "Broken Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
            // The .pls entries were expanded into the streams they list.
            assertEquals("http://127.0.0.1:8765/" + STATIONS[i] + "/stream", ((AudioListAdapter) recycler.getAdapter()).getItem(i).url);
        }
        LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappedStationPlaysPausesAndStops() {
        list().getChildAt(1).performClick();
        pump();
        assertTrue(audio.get().isPlaying());
        assertEquals("http://127.0.0.1:8765/jazz/stream", audio.get().getCurrentItem().url);
        assertEquals("Jazz Radio", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        pump();
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void optionsMenuSetsModesRefreshesAndStops() {
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        Playlist playlist = audio.get().getPlaylist();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Refresh expands the playlist again, with the spinner shown until it is done.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(P + "Radio87619.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(playlist, audio.get().getPlaylist());
        assertEquals(4, list().getAdapter().getItemCount());

        list().getChildAt(0).performClick();
        pump();
        assertTrue(audio.get().isPlaying());
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void trackInfoShowsStatusRemembersBadPageAndSurvivesRecreation() throws Exception {
        // The broken station's page is no status page: the info shows without status, and its
        // URL is remembered.
        AlertDialog info = trackInfo(3);
        assertEquals("Broken Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);

        info = trackInfo(0);
        String title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith("Rock Radio") && title.endsWith("Loud Avenue - Engines"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The station is online"));
        assertTrue(status, status.contains("Listeners: 0 (0 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 192 kbit/s"));

        controller.recreate();
        screen = controller.get();
        pump();
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(status, text(info, R.id.shoutcast_text));
        assertEquals("Rock from the sixties to today", text(info, R.id.description_text));
        close(info);

        // With the server gone a lookup could not answer; the remembered bad URL is not asked.
        radio.stop();
        assertEquals("Broken Radio", text(trackInfo(3), R.id.title_text));
    }
}
