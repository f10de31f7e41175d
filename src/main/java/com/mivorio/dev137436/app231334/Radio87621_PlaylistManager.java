package com.mivorio.dev137436.app231334;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads a playlist from file, expands it if necessary, and saves it as a new
// file if necessary.
public class Radio87621_PlaylistManager extends IntentService {
    // Prefix for action declarations.
    private static final String ACTION_PREFIX =
            "com.mivorio.dev137436.app231334.Radio87621.PlaylistManager.";

    // Actions performed by this service.
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    /**
     * Handled in onHandleIntent by expanding the current playlist with string arrays from
     * resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand, not in the queued worker, so it can interrupt work already in
     * progress.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent by this service.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Prefix for extras.
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app231334.PlaylistManager.extra.";

    /**
     * Holds the name of a PlaylistStatus constant, as written by setStatus.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Name of the preferences file holding the status.
    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app231334.Radio87621.PlaylistManager";

    // -- Loading actions --

    // Extras.
    // Required.  Name of the playlist file.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Maximum age in milliseconds for the playlist to be re-usable.  If the
    // playlist is older than this value, it will not be returned.  Optional.
    // A value of zero disables age checking.  If not specified there is a
    // default.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Creates an intent to load a playlist without age checking.
    // Arguments:
    //   caller - calling Context
    //   filename - playlist filename
    static Intent createLoadIntent(Context caller, String filename) {
        // The max age is set to zero here, so the loaded file is never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, null, caller, Radio87621_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Default max age of 1 day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long)1000*60*60*24;

    // Loads a playlist file and returns it or null on error.
    // Arguments:
    //   filename - playlist filename
    //   maxAgeMillisecs - if more than zero, expire playlist if older.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in a field so that onStartCommand and onDestroy can cancel this load from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillisecs = now - loader.timestamp;
                    // A negative age means the saved time is in the future, and that is also
                    // treated as stale. For example, with the default of 86400000 ms, a file saved
                    // 25 hours ago is rejected.
                    if (maxAgeMillisecs > 0 &&
                        (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The status becomes FRESH only after toPlaylist returns without
                        // throwing.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // The playlist file may not exist.
            catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from a read error, so listeners can
                // tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without a running
     * service. The result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the status both in memory and in preferences. commit writes synchronously on the
     * worker thread, so readStatus sees the change at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    // Loader used for the current load or save.
    private volatile Playlist.PlaylistLoader loader;

    // Expander used for the current expansion.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;

    // For sending broadcasts about playlist status and loading.
    private LocalBroadcastManager broadcastManager;

    /**
     * broadcastError and the NOT_LOADED broadcast report this value, so it must be set before they
     * are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently-loaded playlist.
    private static Playlist currentPlaylist;

    public Radio87621_PlaylistManager() {
        super("Radio87621_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that ACTION_SAVE and ACTION_EXPAND act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // -- Saving actions --

    // Saves a playlist to a file and broadcasts the save action.
    // Arguments:
    //   playlist - playlist to save
    //   filename - file to create
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist fails at once, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning the field means a save replaces any loader from an earlier load. onDestroy
        // skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current status is always included, and the filename and playlist id only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    // -- Expanding actions --

    // Extras.
    // Optional, default false.  If true and the filename is not empty, the
    // expanded playlist is saved to that file.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Resource IDs of string arrays.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    // -- Generic intent stuff --

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio87621_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio87621_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio87621_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything in progress.  A loader that is saving is not
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The state is set directly rather than through a method, the same way as in
                    // onStartCommand.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before validation, so readers see a load in progress even if
                // it fails straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_MAX_AGE_MILLISECS);

                // Check that specified data is present
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist file and check the result.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    // Broadcast when playlist loads
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so failed loads keep
                        // the previous one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Shadows the static field. The local copy stays the pre-expansion playlist even
                // after the field is reassigned below.
                Playlist currentPlaylist = Radio87621_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // A missing extra leaves the id at 0, and getStringArray throws for an id that
                // does not exist.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        // Reported as an expanding error below.
                    } else {
                        // Expander must be created before a potential cancellation.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander == null) {
                            // Reported as an expanding error below.
                        } else {
                            String files[] = res.getStringArray(filesId);
                            String titles[] = res.getStringArray(titlesId);
                            String descriptions[] = res.getStringArray(descriptionsId);
                            String trackTypes[] = res.getStringArray(trackTypesId);

                            // The expanded playlist inherits the playback settings of the playlist
                            // it was expanded from.
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.repeat = currentPlaylist.repeat;
                            expander.autoAdvance = currentPlaylist.autoAdvance;
                            expander.startIndex = currentPlaylist.startIndex;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If expandedPlaylist is not null, then expander is not null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast when expanding completes
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the expanded one.
                        Radio87621_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. savePlaylist reports an error if it is null.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No code for ACTION_CANCEL because it is handled in
                // onStartCommand().
            }
        }
    }

    // This is called by the operating system when this service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // When this service is started with ACTION_CANCEL, we want
                // loading or expanding to stop immediately, rather than
                // waiting for the previous actions to complete first.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, and onDestroy then cancels any loader or expander that is
                // still running.
                stopSelf();
            }
        }
        // The superclass call still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
