/*
 * Runs each of three radio activities, chosen by class name, through the same user actions. A
 * local radio server listens on port 8765, and ServiceHost runs the audio and cache services.
 * setUp reads the screen's station arrays from resources, rewrites each .pls file URL to its
 * stream URL, and registers a one-hour media duration for each stream so that ShadowMediaPlayer
 * can play it. It then builds the activity and lets the services settle. The tests cover the list,
 * playback controls, the options menu, state kept across recreation, cache sync on restart, and
 * the track info dialog with station status. tearDown takes down the activity first, then the
 * services, the shared cache map, and the server.
 */
package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev137436.app231334.stubs.RadioServer;
import com.mivorio.dev137436.app231334.stubs.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The three radio screens driven as a user drives them, each the same way, with the real AudioService,
 * AudioCacheService and playlist managers run by ServiceHost and the stand-in radio server on the network.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = RadioScreensTest.ManagedDialogs.class)
public class RadioScreensTest {
    /**
     * Robolectric's ShadowActivity prepares a dialog only when it creates it and keeps dialogs in its own
     * list; this runs Activity's own code, which prepares a dialog on every show and saves and restores the
     * shown ones across recreation, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }

        /**
         * Both showDialog overloads are routed here. The one-argument form passes null arguments,
         * which keeps dialog creation and preparation inside Activity's own code.
         */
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

    /**
     * Prefix shared by the screen class names, the service actions and the preference file name.
     */
    private static final String P = "com.mivorio.dev137436.app231334.";

    /** Screen, its title, and the first station's song, maximum listeners and bitrate on the stand-in server. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row feeds the constructor in order. The first column names the test case.
        return Arrays.asList(new Object[][] {
            {"Radio15833", "Radio Jazz & News", "Quiet Keys - Blue Hour, Live", 32, 128},
            {"Radio87619", "Radio Playlists", "Loud Avenue - Engines", 64, 192},
            {"Radio87620", "Radio Stations", "Loud Avenue - Engines", 64, 192},
        });
    }

    private final String name;
    private final String title;
    private final String song;
    private final int maxListeners;
    private final int bitrate;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The port is fixed at 8765. The broken-station test depends on this number when it binds the
     * same port after stopping the server.
     */
    private final RadioServer radio = new RadioServer(8765);
    private String[] titles;
    private String[] types;
    private String[] descriptions;
    /** The streams the list plays: its files, with each .pls expanded into the stream it lists. */
    private String[] streams;
    private ServiceHost services;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public RadioScreensTest(String name, String title, String song, int maxListeners, int bitrate) {
        this.name = name;
        this.title = title;
        this.song = song;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity is built, so any request made while the screen
        // opens finds it listening.
        radio.start();
        titles = array("titles");
        types = array("types");
        descriptions = array("descriptions");
        streams = array("files");
        for (int i = 0; i < streams.length; i++) {
            // A URL containing listen.pls becomes its stream URL; for example, …/listen.pls
            // becomes …/stream. Other URLs pass through unchanged.
            streams[i] = streams[i].replace("listen.pls", "stream");
            // MediaInfo(3600000, 0) gives each stream a one-hour duration and no preparation
            // delay. ShadowMediaPlayer rejects a data source it has no info for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streams[i]), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        services = new ServiceHost(app);
        // The service instances are kept so that tests can read playback and cache state from them
        // directly.
        audio = services.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        cache = services.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        // The screen class is looked up by name with the package prefix. setup() takes the
        // activity through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup();
        screen = controller.get();
        // Lets the services finish their work before any test reads the list or playback state.
        settle();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache's file maps are process-wide: leave no receiver or map behind.
        controller.pause().stop().destroy();
        // The services are destroyed only after the activity is gone, and the process-wide cache
        // map entry is cleared after them.
        cache.onDestroy();
        audio.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        radio.stop();
    }

    private String[] array(String kind) {
        // The resource name is built from the screen and the kind, for example
        // Radio15833_track_titles. An unknown name gives identifier 0, and getStringArray then
        // throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private void settle() throws Exception {
        services.settle(10000);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls up to 500 times, 20 ms apart and settling after each poll, which is at least 10 s
        // in all. The final assertion reports the condition that never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden text view reads as "", so a hidden status field and an empty one compare the
        // same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, and
        // this line would then throw.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        // Selects the item as if from the options menu, then settles so the services have acted on
        // it.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    private void recreate() throws Exception {
        // The controller destroys and rebuilds the activity with its saved state. screen must be
        // fetched again, or view lookups would hit the old instance.
        controller.recreate();
        screen = controller.get();
        settle();
    }

    /** Long-press on a row, "Track info" (its only item) in the context menu, then the info dialog once shown. */
    private Dialog trackInfo(int index) throws Exception {
        row(index).performLongClick();
        // The long-press context menu is the newest dialog, an AlertDialog whose list holds its
        // items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getCount());
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        shadowOf(items).performItemClick(0);
        // The wait needs both a showing dialog and an inflated title view, so the check does not
        // pass on the context menu itself.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTitleStationsAndAd() {
        assertEquals(title, screen.getTitle().toString());
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        // Every screen lists four stations.
        assertEquals(4, adapter.getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
            // The adapter's URL matches the rewritten stream, so a .pls entry appears as the
            // stream it lists.
            assertEquals(streams[i], adapter.getItem(i).url);
        }
        LinearLayout ad = (LinearLayout) view(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappedStationPlaysPausesAndStops() throws Exception {
        // Row 1 is the second station.
        click(row(1));
        assertTrue(audio.isPlaying());
        assertEquals(streams[1], audio.getCurrentItem().url);
        assertEquals(titles[1], text(R.id.track_title));
        // Moving the clock 3500 ms shows 0:03, since the elapsed time is shown in whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(view(R.id.pause));
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        View time = view(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the elapsed time blinks: its visibility changes within 500 ms.
        assertNotEquals(shown, time.getVisibility());

        click(view(R.id.stop));
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        // Stopping clears the title and leaves the time visible, whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void optionsMenuSetsModesRefreshesAndStops() throws Exception {
        // Mode 0 is MODE_PRIVATE. The screen stores the modes there by enum name.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        // The playlist is taken once. The menu items must change this same object, not a copy.
        Playlist playlist = audio.getPlaylist();
        int[] items = {R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        Playlist.ShuffleMode[] shuffles = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(shuffles[i], playlist.shuffleMode);
            assertEquals(shuffles[i].name(), prefs.getString("PLAYLIST_MODE", null));
        }
        items = new int[] {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(repeats[i], playlist.repeatMode);
            assertEquals(repeats[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Only a list with .pls entries (Radio87619) can be refreshed: it is expanded again, with the
        // spinner shown until that is done.
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item exists exactly when the screen's types array contains "playlist".
        assertEquals(Arrays.asList(types).contains("playlist"), refresh != null);
        if (refresh != null) {
            // Clicked without settling, so the expanded spinner and the queued service start can
            // be seen before the service runs.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            // peekNextStartedService looks at the start without removing it, so the settle below
            // can still run it.
            assertEquals(P + name + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
            settle();
            assertFalse(refresh.isActionViewExpanded());
            // After settling, the service holds a new Playlist object built from the expansion,
            // still with four rows.
            assertNotSame(playlist, audio.getPlaylist());
            assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        }

        click(row(0));
        assertTrue(audio.isPlaying());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    /** A tap on a control-bar indicator, which the screen's click handler serves by its id. */
    private void tapIndicator(int id) throws Exception {
        // A bare view with the indicator's id, and the screen as its listener, is enough here.
        // This needs the screen to implement View.OnClickListener.
        View indicator = new View(screen);
        indicator.setId(id);
        indicator.setOnClickListener((View.OnClickListener) screen);
        click(indicator);
    }

    @Test
    public void shuffleSurvivesRecreationAndIndicatorsCycleTheModes() throws Exception {
        menu(R.id.shuffle_mode_on);
        // The mode is read from the service's playlist after the activity is rebuilt.
        recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // One tap turns SHUFFLE off, giving SEQUENTIAL.
        tapIndicator(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from the OFF state the menu test left, three taps cycle ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with its own toast.
        for (int i = 0; i < repeats.length; i++) {
            tapIndicator(R.id.indicator_repeat);
            assertEquals(repeats[i], audio.getPlaylist().repeatMode);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cacheSyncMarksThePlayingStationWhenTheCacheConnects() throws Exception {
        click(row(2));
        String url = audio.getCurrentItem().url;
        // Before the screen reconnects, the cache knows the playing URL but has not marked it.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
        // Takes the screen through stop and restart, so its connection to the cache is made again
        // while the station plays.
        controller.pause().stop().restart().resume();
        await(() -> cache.getItem(url).state == CacheItem.CacheState.STREAMING);
    }

    @Test
    public void trackInfoShowsStationStatusAndSurvivesRecreation() throws Exception {
        // An open listener connection with one byte read makes the server count one listener. The
        // try block holds the connection open through every status check.
        try (InputStream listener = new URL(streams[0]).openStream()) {
            listener.read();
            Dialog info = trackInfo(0);
            // The title view shows the station title, a blank line, then the current song from the
            // server.
            assertEquals(titles[0] + "\n\n" + song, text(info, R.id.title_text));
            // maxListeners and bitrate come from this screen's test parameters.
            String status = "The station is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: "
                + maxListeners + "\nBitrate: " + bitrate + " kbit/s";
            assertEquals(status, text(info, R.id.shoutcast_text));

            recreate();
            // ManagedDialogs lets Activity save and restore the shown dialog, so the restored
            // dialog belongs to the new screen instance.
            Dialog restored = ShadowDialog.getLatestDialog();
            assertSame(screen, restored.getOwnerActivity());
            assertTrue(restored.isShowing());
            assertEquals(titles[0] + "\n\n" + song, text(restored, R.id.title_text));
            assertEquals(status, text(restored, R.id.shoutcast_text));
            assertEquals(descriptions[0], text(restored, R.id.description_text));
        }
    }

    @Test
    public void brokenStationIsRememberedAndNotFetchedAgain() throws Exception {
        // Its status page is no status page: the info shows without status, and its URL is remembered.
        Dialog info = trackInfo(3);
        // Row 3's status page gives no song, so only the station title shows.
        assertEquals(titles[3], text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // The dialog is cancelled, so the recreation below restores no dialog.
        info.cancel();
        recreate();
        Bundle state = new Bundle();
        // The remembered URL sits in the saved state under LastBad7Html, which is how it outlives
        // recreation.
        controller.saveInstanceState(state);
        assertEquals(streams[3], state.getString("LastBad7Html"));
        // A fetch would now reach this socket in place of the server: the remembered URL is not fetched.
        radio.stop();
        // A plain socket on the same loopback port would accept any connection the screen tried.
        // accept timing out after 100 ms shows that no request was made.
        try (ServerSocket port = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress())) {
            assertEquals(titles[3], text(trackInfo(3), R.id.title_text));
            port.setSoTimeout(100);
            assertThrows(SocketTimeoutException.class, port::accept);
        }
    }
}
