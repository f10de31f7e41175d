package com.mivorio.dev137436.app231334;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer. Screens bind to it (action
 * audio.action.START) and start it with the actions its get*Action() methods return; it reports
 * through local broadcasts. A PLAY intent that names a playlist the service does not hold (the
 * download-and-play request) fires the playlist manager's load intent and plays the track once the
 * manager hands the playlist over through onPlaylistLoaded.
 */
public class AudioService extends Service {

    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    private static final String PREFIX = "com.mivorio.dev137436.app231334.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running service, which the playlist managers' static calls reach.
    private static volatile AudioService instance;

    /** Player type asked for by the screens (PLAYER_TYPE extra), sent back with each state change. */
    public int playerType;

    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Set by a PLAY request for a playlist the service does not hold; the track is started when
     * that playlist is handed over. A screen taking over clears it with setAutoStart(false).
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true keeps the player from calling onCompletion after the error.
                player.reset();
                setState(PlaybackState.Stopped);
                broadcastError("Playback error (" + what + ", " + extra + ")");
                return true;
            }
        });
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        unregisterManagerReceiver();
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                    play(findTrack(playlist, index, title), false);
                } else {
                    requestPlaylist(intent, playlistId, index, title);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex(), false);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    play(playlist.getCurrentIndex(), false);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            unregisterManagerReceiver();
        }
    }

    /** Playback position in milliseconds, or -1 while no track is playing or paused. */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    /** True when the player is idle, so a requested track may start. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The now-playing text: the current track's title, or its URL when it has none. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops playback and drops the current track, so the next play starts it afresh. */
    public void resetPlayer() {
        player.reset();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** A playlist manager loaded a playlist from its file; a running service may be waiting for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist; a running service may be waiting for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The managers call from their worker thread; the playlist is taken on the main thread.
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            int index = findTrack(newPlaylist, pendingIndex, pendingTitle);
            if (newPlaylist.isValidIndex(index)) {
                setAutoStart(false);
                playlist = newPlaylist;
                play(index, true);
            }
        } else if (playlist == null) {
            playlist = newPlaylist;
        }
    }

    /**
     * Remembers the requested track and asks the playlist manager to load its playlist. The
     * manager's PLAYLIST_NOT_LOADED broadcast (other than STALE, which the load intent's max age of
     * 0 never gives) ends the wait with an error.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, String title) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        autoStart = true;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null && managerReceiver == null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    String status = broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
                    if (autoStart && !PlaylistStatus.STALE.name().equals(status)) {
                        setAutoStart(false);
                        broadcastError("Playlist not loaded: " + status);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoStart(false);
                broadcastError("Playlist not loaded");
            }
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The index to play: the one asked for, unless the title sent with it names another track of
     * the playlist (the list changed since the request); an invalid index gives the playlist's
     * current track, or the first.
     */
    private static int findTrack(Playlist list, int index, String title) {
        if (list == null) {
            return -1;
        }
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        if (item != null) {
            return index;
        }
        return list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
    }

    /**
     * Plays the playlist's track at index. Unless restart is set, asking for the track already
     * loaded resumes it when paused and leaves it alone while preparing or playing.
     */
    private void play(int index, boolean restart) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (!restart && item == currentItem && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        currentItem = item;
        player.reset();
        try {
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            player.reset();
            setState(PlaybackState.Stopped);
            broadcastError("Cannot play " + item.url + ": " + e.getMessage());
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            player.reset();
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
    }

    /** Follows the playlist's repeat and shuffle rules; an ended list stops playback. */
    private void onTrackEnded() {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex(), true);
        } else {
            stop();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
