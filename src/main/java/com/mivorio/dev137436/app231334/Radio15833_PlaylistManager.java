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

/**
 * IntentService runs every queued intent one at a time on a single worker thread; only CANCEL is
 * acted on earlier, in onStartCommand, on the main thread.
 */
public class Radio15833_PlaylistManager extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app231334.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app231334.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app231334.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app231334.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app231334.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app231334.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the manager's status.
    private static final String PREFS_NAME = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager";


    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the loaded playlist outlives this service instance, which is stopped once its
     * queue is empty; readers go through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never reset, so once it is set every later LOAD or EXPAND on
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value written to SharedPreferences; the static isLoading and related checks read
     * the preferences, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String action_LOAD = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.EXPAND";
    private static final String action_SAVE = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.CANCEL";
    private static final String broadcast_PLAYLIST_LOADED = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_SAVED = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_ERROR = "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS";

    // How long until we assume the current playlist is too old to use and needs to be updated
    private static final long MAX_AGE_MILLISECS = 86400000L;

    public Radio15833_PlaylistManager() {
        super("Radio15833_PlaylistManager");
    }

    /**
     * Returns an Intent that will run this component in playlist-loading mode.
     *
     * @param context Context used to create the Intent.
     * @param filename Filename for the playlist file to load.
     * @return Intent for this component.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_LOAD, null, context, Radio15833_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // playlist file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified file and return it, if it's newer than
     * the maximum age specified.
     *
     * @param filename Filename for the file to load from.
     * @param maxAge Maximum age of the playlist, in milliseconds, before it's
     *               considered too old to use.
     * @return A populated Playlist object, if the file was loaded properly, or null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so a file written during the load comes out with
            // a negative age and counts as stale.
            long currentTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, a file modified 25 hours ago gives an age of 90,000,000 ms, which is
            // over the 86,400,000 ms default.
            long playlistAge = currentTime - loader.timestamp;

            // Report failure if maxAge is set and the playlist is too old -- unless
            // maxAge is <= 0, which means don't check for staleness.
            if (maxAge > 0) {
                // A negative age means the modification time is later than now, and that is
                // treated as stale too.
                if (playlistAge < 0L || playlistAge > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The service is notified before the caller stores the playlist in currentPlaylist and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the value of PlaylistManager's status property.
     *
     * @param context A Context object through which to access the
     * SharedPreferences.
     * @return A value from the PlaylistStatus enum
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences status_prefs
                = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (status_prefs != null && status_prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(status_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // Null, empty filename and null playlist all land in the ERROR_SAVING branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Let listeners know we've saved the playlist.
                Intent broadcast = new Intent();
                broadcast.setAction(broadcast_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the value of PlaylistManager's status property and saves it
     * in SharedPreferences.
     *
     * @param status A status flag value from the PlaylistStatus enum
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences status_prefs
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (status_prefs != null) {
            SharedPreferences.Editor status_editor = status_prefs.edit();
            if (status_editor != null) {
                status_editor.putString("STATUS", status.name());
                // commit writes synchronously, so another component calling readStatus right after
                // this returns sees the new value.
                status_editor.commit();
            }
        }
    }

    /** Broadcasts that a playlist operation didn't succeed.
     *
     * @param filename The filename of the playlist file being
     *          worked on, if any, or null if none.
     * @param playlistId ID for the playlist being worked on, if
     * present, or null if not.
     */
    private void  broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status set just before this call, so callers must call
        // setStatus first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the most recently-loaded Playlist object, if any.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if this manager is currently expanding a
     * playlist, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this manager is currently loading
     * or expanding a playlist, or false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this manager is currently saving
     * or expanding a playlist, or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half written; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // If filename is unset or empty, set status, broadcast an error, and bail.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On any failure loadPlaylist returns null and has already set the status, which
                // is then reported in PLAYLIST_NOT_LOADED.
                newPlaylist = loadPlaylist(filename, maxAge);

                // If we're cancelled, set status, broadcast an error, and bail.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist == null) {
                    // If no playlist was loaded, broadcast PLAYLIST_NOT_LOADED and
                    // return.
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // The playlist load succeeded, so inform any interested listeners.
                if (newPlaylist != null) {
                    // Broadcast that the playlist was loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // 0 is not a valid resource ID, so getStringArray throws
                    // Resources.NotFoundException if any of these extras is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING with no filename
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // The expander starts from the current playlist's arrays, and the
                                // resource arrays are then passed to expand.
                                expander.files = oldPlaylist.files;
                                expander.titles = oldPlaylist.titles;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.trackTypes = oldPlaylist.trackTypes;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If we're cancelled, set status, broadcast an error, and bail.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If we weren't cancelled, we either succeeded or failed.
                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Playlist expansion succeeded. Broadcast an announcement with
                    // the new playlist data.
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        // Broadcast the ID of the expanded playlist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // saveAfterExpanding is true only if _FILENAME is not empty
                    // and _SAVE_AFTER_EXPANDING was set.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets the status to SAVING again itself; this call also covers the
                // case where it bails out early.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (action_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before it is queued
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                // This runs on the main thread as soon as CANCEL arrives, so it reaches the loader
                // or expander while the worker thread is still busy with an earlier intent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy, which also cancels a running expander; CANCEL is
                // still queued by super.onStartCommand.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
