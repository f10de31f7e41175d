/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a named file into a playlist,
 * EXPAND builds a fuller playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. The static currentPlaylist passes results between
 * requests: a successful load or expand replaces it, and expand and save read it. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, which getStatus and the
 * is* helpers read, and reports its outcome by local broadcast. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags the worker checks after its steps.
 */
package com.mivorio.dev137436.app231334;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87620_PlaylistManager extends IntentService {

  /**
   * Static, so the playlist outlives this service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent; LOAD and EXPAND check it after their work.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate, so broadcasts are app-local and must not be sent before onCreate.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Radio87620_PlaylistManager() {
    super("Radio87620_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
   * is above 0; an intent built without this extra gets one day instead.
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio87620_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences name is the action prefix without its trailing dot, the same name setStatus
    // writes to.
    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Shared by every action name, broadcast name and the status preferences name.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.";
  }

  /**
   * Returns null whenever no playlist is usable, leaving the reason in status. Example with maxAge
   * one day (86,400,000 ms): a file stamped 90,000,000 ms before dateStamp gives diff above
   * maxAge, so STALE and null; a stamp in the future gives diff below 0, also STALE.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist result = null;
    // Kept in the field so a CANCEL or onDestroy can mark it cancelled while open is running.
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Taken before open, so the time spent opening does not count toward the file's age.
        final long dateStamp = System.currentTimeMillis();
        playlistStore.open(this, filename);

        // A cancelled loader sets no status here; onHandleIntent reports the cancellation.
        if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {

          final long diff = dateStamp - playlistStore.timestamp;

          if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before currentPlaylist is replaced and before the
            // LOADED broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (playlistStore.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Radio87620_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
   * broadcast, as does an IOException from save; only success returns early with SAVED and a
   * PLAYLIST_SAVED broadcast carrying the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      // Stored in the field, but onDestroy leaves it alone while status is SAVING so a save in
      // progress is not marked cancelled.
      playlistStore = new Playlist.PlaylistLoader(playlist);

      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Marks a pending or running loader cancelled unless a save is under way, and cancels a pending
   * or running expander.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService hands intents here one at a time on its worker thread.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is missing.
        final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins over a loaded playlist: the result is dropped and only an error
          // broadcast is sent.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // On success the playlist becomes currentPlaylist; otherwise NOT_LOADED carries the
          // reason left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // A missing or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the whole expansion works on one playlist even if the static field
        // changes meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          final String sourcePlaylistId = sourcePlaylist.id;
          Playlist expandedPlaylist = null;
          // Each array id defaults to 0, which is not a valid resource id, so callers must pass
          // all four.
          final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveAfterExpandingFilename = intent.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME");
          // Needs the boolean extra set and a filename that is not empty; a null filename passes
          // this test but makes savePlaylist report ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Checked before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Kept in the field so a CANCEL can reach it during expand; the source's id, name
              // and metadata carry over to the new playlist.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (playlistExpander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] types = res.getStringArray(typesResId);
                playlistExpander.artist = sourcePlaylist.artist;
                playlistExpander.genre = sourcePlaylist.genre;
                playlistExpander.album = sourcePlaylist.album;
                playlistExpander.coverArt = sourcePlaylist.coverArt;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // A cancelled expander wins over any playlist it produced.
          if ((playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the expanded playlist before currentPlaylist is replaced and
            // broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        }
        else {
          // No current playlist to expand from.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME");

        // A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, filename);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so cancellation reaches work already
   * running; super still queues the CANCEL intent, which onHandleIntent ignores.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so getStatus sees the new value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name; filename and playlist id are added only when not null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as saving as well.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

}
