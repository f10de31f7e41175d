package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Radio15833 driven as a user drives it, with the real AudioService and the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class Radio15833Test {
    private static final String P = "com.mivorio.dev137436.app231334.";
    private static final String URL = "http://127.0.0.1:8765/";

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private AudioService service;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Radio15833> controller;
    private Radio15833 screen;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(8765);
        radio.start();
        for (String station : new String[]{"jazz", "news", "classic", "broken"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + station + "/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // The screen binds both services with these intents; the real services answer.
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), service.onBind(new Intent()));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindTo(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache.get().onBind(new Intent()));
        controller = Robolectric.buildActivity(Radio15833.class).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Their receivers stay in the process-wide LocalBroadcastManager otherwise.
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        radio.stop();
    }

    private void bindTo(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Hands the intents the screen started to AudioService, as the system would, and runs the main looper. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row, picks "Track info" and waits for the info dialog. */
    private Dialog trackInfo(int index) throws InterruptedException {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        assertEquals(1, menu.size());
        screen.onContextItemSelected(menu.getItem(0));
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTitleStationsAndAd() {
        assertEquals("Radio Jazz & News", screen.getTitle().toString());
        String[] titles = {"Jazz Radio", "News Radio", "Classic Radio", "Broken Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappedStationPlaysPausesAndStops() {
        row(1).performClick();
        idle();
        assertEquals(URL + "news/stream", service.getCurrentItem().url);
        assertEquals("News Radio", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void optionsMenuSetsAndSavesModes() {
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        android.content.SharedPreferences settings = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsStationStatusAndSurvivesRecreation() throws Exception {
        try (InputStream listener = new URL(URL + "jazz/stream").openStream()) {
            listener.read();
            Dialog dialog = trackInfo(0);
            assertEquals("Jazz Radio\n\nQuiet Keys - Blue Hour, Live", text(dialog, R.id.title_text));
            assertEquals("The station is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                    text(dialog, R.id.shoutcast_text));
        }

        controller.recreate();
        screen = controller.get();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Jazz Radio\n\nQuiet Keys - Blue Hour, Live", text(restored, R.id.title_text));
        assertTrue(text(restored, R.id.shoutcast_text).startsWith("The station is online\nListeners: 1"));
        assertEquals("Jazz around the clock", text(restored, R.id.description_text));
    }

    @Test
    public void brokenStationIsRememberedAndNotFetchedAgain() throws Exception {
        Dialog dialog = trackInfo(3);
        assertEquals("Broken Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(URL + "broken/stream", screen.lastBadHtml);
        dialog.cancel();
        idle();

        controller.recreate();
        screen = controller.get();
        idle();
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(3).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        assertNull(screen.pendingTask);
        idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Broken Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
