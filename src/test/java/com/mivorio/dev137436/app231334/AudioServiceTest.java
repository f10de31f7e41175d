package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven with the intents the screens send, observed through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev137436.app231334.";
    private static final String[] URLS = {"http://127.0.0.1:1/one", "http://127.0.0.1:1/two"};

    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                events.add(state != null ? state : text != null ? text : action);
            }
        }, filter);
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Bound as the screens bind it: action START with PLAYER_TYPE 3.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((AudioBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        playlist = new Playlist.PlaylistExpander(P + "Radio15833", "Radio15833/test")
                .expand(URLS, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"stream", "stream"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playsPausesStopsAndSteps() {
        send(service.getPlayAction(), 1);
        assertEvents("TRACK_CHANGED", "Preparing", "Two", "Playing");
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPauseAction(), -1);
        assertEvents("Paused", "POSITION_CHANGED");
        send(service.getStopAction(), -1);
        assertEvents("Stopped", "POSITION_CHANGED");

        // Repeat OFF: next at the last track stays there; ALL_TRACKS wraps both ways.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // SHUFFLE picks another track, the only other one here.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void endedTrackFollowsRepeatMode() {
        send(service.getPlayAction(), 0);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("TRACK_CHANGED", "Preparing", "Two", "Playing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("Stopped", "POSITION_CHANGED");
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("TRACK_CHANGED", "Preparing", "Two", "Playing");

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("TRACK_CHANGED", "Preparing", "One", "Playing");
    }
}
