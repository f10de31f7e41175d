/*
 * Runs a radio-station list screen. It builds a playlist or obtains one from
 * Radio87619_PlaylistManager, shows it in a RecyclerView, and forwards play, pause, stop and skip
 * requests to a bound AudioService, while a small control bar mirrors the service's title, elapsed
 * time and play state. Results from loading, expanding and saving playlists come back through
 * Radio87619_PlaylistManager's current-playlist slot and local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into UI updates,
 * but only while the service holds this screen's playlist. The service is bound and the receivers
 * registered in onStart, and all of them are released in onStop, so every update path must cope
 * with a null audioService or with views not yet looked up. Track context-menu choices lead to
 * ringtone setting (gated by write-settings and storage permission steps), sharing, cache actions
 * and a track-info dialog whose data is fetched by background loaders.
 */
package com.mivorio.dev137436.app231334;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio87619 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

    /**
     * Last toolbar swatch received, other than -1; onToolbarSwatchReady paints the music-controls
     * bar with it.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It can also be
     * non-null while serviceBound is false, so callers test it for null rather than relying on the
     * flag.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null, so registration never happens twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks cacheServiceConnection: set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * May be null; the download, delete and download-and-play paths then fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same rule as audioServiceReceiver: non-null only between registration in onStart
     * and unregistration in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Follows the same register-in-onStart, null-in-onStop rule as the other receivers; it carries
     * playlist load, expand and error results.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which always runs before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * If present, onStop cancels it and sets it back to null.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root of the track-info dialog, inflated when dialog 2 is created. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. showTrackInfo resets it to 0 for fresh data; it is
     * saved and restored so the dialog reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved in onSaveInstanceState, restored in
     * onCreate and drawn by onPrepareDialog, where a null or empty value hides that section's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) and cleared when results arrive or loading is cancelled. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a lookup was in flight.
     */
    AudioItem pendingTrack;
    /**
     * Background info loader started by onPrepareDialog(3). Cancelling the progress dialog and
     * onDestroy both cancel it; showTrackInfo clears it when results arrive.
     */
    MetadataTask runningTask;
    /**
     * Declared volatile so that writes on any thread are seen by readers. isNewBadUrl compares a
     * live stream's URL with it and skips the network lookup on a match; the value is saved as
     * "LastBad7Html".
     */
    volatile String lastBadPageUrl;
    /**
     * Result of Playlist.loadFromResources in onCreate. When true, the playlist comes from the
     * manager (load, expand, save); when false, a fixed playlist is built in place. onStop and
     * onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service exist. onServiceConnected
     * and refreshPlaylistView check it, and whichever acts first clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null when needRefreshAction removed it or before the
     * menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh has started but no menu item could show it yet. onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the dialog is dismissed. onCreate
     * also uses it to load the playlist with a zero max age, so the list reloads while the dialog
     * is being restored.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds the same playlist, it is replaced by
     * the service's instance so that both share the current index and state.
     */
    private Playlist playlist;
    private BackgroundTask cacheRequest;
    /**
     * The view fields below are looked up lazily on first use. onStop sets trackTitleText and
     * seekBar back to null, so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved once in onCreate while still -1, then used for the app-name fallback text when
     * sharing.
     */
    int appNameResId = -1;
    /**
     * Sound type of a pending ringtone request (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none. The same number is used as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound, or -1
     * when none; it is always set and cleared together with permissionRequestCode.
     */
    private int pendingRingtoneIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor, which onCreate calls, and again whenever the toolbar swatch
     * arrives.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Derived from themeColor through the toolbar theme's tint in applyThemeColor.
     */
    private int accentTint = 0xdfffffff;
    /**
     * Mirrors the audio connection: set in onServiceConnected, cleared on disconnect and after
     * unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is pending; onStop clears it only when it unbinds.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries added in onTrackMenu
     * and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it as an action; otherwise the
     * item is removed.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever has both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Besides recording the service, it reconciles the two playlists
     * and runs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    { // audioServiceConnection

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the later steps still test
            // audioService for null before using it.
            audioService = (AudioService)((AudioBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so it only updates the bar when the service
            // already holds an equal playlist; otherwise it returns at once.
            updateUiFromService();

            // Change LNF if we're just paused
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A paused service on this list is shown by blinking the elapsed-time text.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            { // if ((playlist != null) && (audioService != null))
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                { // if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    // When the service already holds an equal playlist, its instance is adopted
                    // and handed to the adapter, so row highlighting follows the service's current
                    // index and state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    { // if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                        // Player type 3 and auto-play off are written on every path that hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        { // if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                        } // if (adapter != null)
                    } // if (playlist.isSamePlaylist(servicePlaylist))
                }
                else
                { // service has no playlist yet
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // so that later play intents have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A launch-requested track takes priority. It is cleared after playing so it runs
                // once, and the return skips the generic track-0 auto-play.
                if (autoPlayTrack >= 0)
                { // if (autoPlayTrack >= 0)
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } // if (autoPlayTrack >= 0)
                if (autoPlayPending)
                { // if (autoPlayPending)
                    // Without a requested index, pending auto-play starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                } // if (autoPlayPending)
            } // if ((playlist != null) && (audioService != null))
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name)
        { //onServiceDisconnected
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        } // onServiceDisconnected

    }; // audioServiceConnection

    /**
     * Connection to AudioCacheService; it marks the cache as bound and prepares the cache index on
     * connect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    { // cacheServiceConnection

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((AudioBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" index is loaded first, then this screen's
            // "Radio87619_cache.dat" is merged into it through mergeAndDelete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio87619_cache.dat");
            cacheStatusTask = new CacheStatusTask(); cacheStatusTask.activity = Radio87619.this; cacheStatusTask.execute();
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name)
        { //onServiceDisconnected
            cacheBound = false;
            // A cache request made through the lost connection is dropped together with the
            // binding.
            cacheRequest = null;
        } // onServiceDisconnected

    }; // cacheServiceConnection

    /**
     * Blink driver used while playback is paused. Each tick toggles the elapsed-time text, and
     * stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        { // Runnable
            @Override
            public final void run()
            {
                if (currentTimeText != null)
                { // if (currentTimeText != null)
                    if (blinkVisible)
                    { // if (blinkVisible)
                        currentTimeText.setVisibility(View.VISIBLE);
                    } // if (blinkVisible)
                    else
                    { // if (!blinkVisible)
                        currentTimeText.setVisibility(View.INVISIBLE);
                    } // if (!blinkVisible)
                    // The flag flips after it is applied. Starting from false, the first tick
                    // hides the text, the next shows it, and so on.
                    blinkVisible = !blinkVisible;
                } // if (currentTimeText != null)
            } // run
        } // Runnable
    );

    /**
     * Self-rescheduling position poll. Each run copies the service position into the seek bar
     * (when present) and the time text, then posts itself again one second later while the service
     * is playing.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        { //run
            if (audioService != null)
            { //if
                if (seekBar != null)
                { //if
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00
                    // instead of a formatted value.
                    if (pos != -1)
                    { //if
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormat.format(pos));
                    } //if
                    else
                    { //else
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    } //else

                    if (audioService.isPlaying())
                    { //if
                        // Re-posting only while playing ends the loop by itself after a pause or
                        // stop; updateUiFromService starts it again.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    } //if
                    return;
                } //if

                // Without a seek bar only the text is updated, and the next run is posted through
                // currentTimeText instead.
                int pos = audioService.getPosition();
                if (pos != -1)
                { //if
                    setTimeCurrentText(TimeFormat.format(pos));
                } //if
                else
                { //else
                    setTimeCurrentText("0:00");
                } //else

                if (audioService.isPlaying())
                { //if
                    currentTimeText.postDelayed(positionUpdater, 1000L);
                } //if
            } // if
        } //run
    }; //positionUpdater

    /**
     * Builds the share line for an item. With a title, it appends the non-empty artist, album and
     * year in parentheses, then a web URL. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Without a title, the bare URL is used and nothing is appended. The
     * result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    { // buildNowPlayingText
        String text = "";
        if (item != null)
        { // if (item != null)
            text = item.title;
            // A missing title falls back to the item URL alone, with no extras added; if both are
            // empty the text stays "".
            if ((text == null) || (text.length() == 0))
            { // if ((text == null) || (text.length() == 0))
                text = item.url;
                if ((text == null) || (text.length() == 0))
                { // if ((text == null) || (text.length() == 0))
                    text = "";
                } // if ((text == null) || (text.length() == 0))
                else
                { // if ((text != null) && (text.length() > 0))
                    text = item.url;
                } // if ((text != null) && (text.length() > 0))
            } // if ((text == null) || (text.length() == 0))
            else
            { // if ((text != null) && (text.length() > 0))
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bHasArtist = ((artist != null) && (artist.length() > 0));
                boolean bHasAlbum = ((album != null) && (album.length() > 0));
                boolean bHasYear = ((year != null) && (year.length() > 0));
                // Only the fields that are present are joined with ", ". Album "B" alone gives "
                // (B)", and artist plus year gives " (A, 1999)".
                if (bHasArtist || bHasAlbum || bHasYear)
                { // if (bHasArtist || bHasAlbum || bHasYear)
                    text += " (";
                    if (bHasArtist)
                    { // if (bHasArtist)
                        text += artist;
                        if (bHasAlbum)
                        { // if (bHasAlbum)
                            text += ", " + album;
                        } // if (bHasAlbum)
                        if (bHasYear)
                        { // if (bHasYear)
                            text += ", " + year;
                        } // if (bHasYear)
                    } // if (bHasArtist)
                    else if (bHasAlbum)
                    { // else if (bHasAlbum)
                        text += album;
                        if (bHasYear)
                        { // if (bHasYear)
                            text += ", " + year;
                        } // if (bHasYear)
                    } // else if (bHasAlbum)
                    else
                    { // if (bHasYear)
                        text += year;
                    } // if (bHasYear)
                    text += ")";
                } // if (bHasArtist || bHasAlbum || bHasYear)

                // A web URL follows the text after one space, and is added on its own when the
                // text is still empty.
                if (item.hasWebUrl())
                { // if (item.hasWebUrl())
                    if (text.length() > 0)
                    { // if (text.length() > 0)
                        text += " ";
                    } // if (text.length() > 0)
                    text += item.url;
                } // if (item.hasWebUrl())
            } // if ((text != null) && (text.length() > 0))
        } // if (item != null)
        // Even an empty text is wrapped, so the returned string is the listening_to template with
        // the text filled in.
        return getString(R.string.listening_to, text);
    } // buildNowPlayingText

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm sound (3) once storage write
     * permission is held. Type and track index are stored first, so the rationale dialog and
     * onRequestPermissionsResult can finish or drop the request later.
     */
    private void setRingtoneWithPermission(int type, int index)
    { // setRingtoneWithPermission
        permissionRequestCode = type;
        pendingRingtoneIndex = index;
        // When WRITE_EXTERNAL_STORAGE is not granted, nothing is set now; the permission flow
        // continues in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        { // if(!= PackageManager.PERMISSION_GRANTED)
            // If the user refused before, the rationale dialog is shown first, and only a positive
            // answer triggers the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { // if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            { // switch (which)
                                case DialogInterface.BUTTON_POSITIVE:
                                { // case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still holds the sound type here, so
                                    // the result comes back under request code 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Radio87619.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                } // case DialogInterface.BUTTON_POSITIVE:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                { // default:
                                    // A refusal or any other button forgets the pending request,
                                    // so a later permission or settings result cannot replay it.
                                    permissionRequestCode = -1;
                                    pendingRingtoneIndex = -1;
                                    break;
                                }
                            } // switch (which)
                        } // onClick
                    }, // new DialogInterface.OnClickListener()
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingRingtoneIndex = -1;
                        } // onCancel
                    } // new DialogInterface.OnCancelListener()
                ); // showPermissionDialog(
            } // if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            else
            { // else
                // With no rationale needed, the system request goes out directly, using the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } // else
            // The ringtone is set later, from onRequestPermissionsResult; the stored values are
            // kept until then.
            return;
        } // if(!= PackageManager.PERMISSION_GRANTED)

        // With permission held, the type is mapped to the matching RingtoneManager constant; for
        // example, type 2 sets the track as the notification sound. Unknown types do nothing.
        switch (type)
        { // switch (type)
            case 1:
            {
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        } // switch (type)
        // The request is complete, so both stored values return to -1.
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    } // setRingtoneWithPermission

    /**
     * Asks the playlist manager service to load "Radio87619_playlist.json", passing maxAge in
     * milliseconds as the MAX_AGE extra. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    { // loadPlaylist
        Intent intent = new Intent("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.action.LOAD", null,
            this, Radio87619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio87619_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylist

    /**
     * Final step of a track-info lookup; it may be called from a loader callback. The in-flight
     * fields are cleared at once, so cancelling or saving state no longer sees a running lookup,
     * and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    { //showTrackInfo
        runningTask = null;
        pendingTrack = null;

        if (handler != null)
        { // if (handler != null)
            handler.post(new Runnable()
            { // Runnable
                @Override
                public final void run()
                { //
                    // The progress dialog is removed before the info dialog shows. The fields are
                    // filled before showDialog(2), because onPrepareDialog reads them when the
                    // dialog is prepared.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.url);
                } // run
            }); // new Runnable()
        } // if (handler != null)
    } //showTrackInfo

    /**
     * Applies a shuffle mode to both the local and the service playlist, then stores its name
     * under "PLAYLIST_MODE" in the player preferences. A non-empty toastText is shown as
     * confirmation; null keeps it quiet.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    { // setShuffleMode
        if (playlist != null)
        { // if (playlist != null)
            playlist.shuffleMode = mode;
        } // if (playlist != null)
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        { // if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        } // if (servicePlaylist != null)

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        { // if (prefs != null)
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            { // if (editor != null)
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            } // if (editor != null)
        } // if (prefs != null)

        if ((toastText != null) && (toastText.length() > 0))
        { // if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
        } // if ((toastText != null) && (toastText.length() > 0))
    } // setShuffleMode

    /**
     * Same flow as setShuffleMode for the repeat mode: it updates the service through
     * setRepeatMode and the local playlist field, stores "REPEAT_MODE", and shows an optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    { // setRepeatMode
        if (audioService != null)
        { // if (audioService != null)
            audioService.setRepeatMode(mode);
        } // if (audioService != null)
        if (playlist != null)
        { // if (playlist != null)
            playlist.repeatMode = mode;
        } // if (playlist != null)

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        { // if (prefs != null)
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            { // if (editor != null)
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            } // if (editor != null)
        } // if (prefs != null)

        if ((toastText != null) && (toastText.length() > 0))
        { // if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
        } // if ((toastText != null) && (toastText.length() > 0))
    } // setRepeatMode

    /**
     * Fills the track info fields from the item and the loaded stream metadata.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result)
    { // setTrackInfo
        String status;
        // The result is compared by identity with LoadResult.empty(), so only that exact object
        // counts as having no metadata; any other result fills the stream status.
        if ((result != null) && (result != ShoutcastInfo.empty()))
        { //if
            String sEOL = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, for example
            // "Station", two line separators, then "Now playing X".
            trackInfoTitle = (result.getStreamTitle().length() > 0) ? (item.title + sEOL + sEOL + result.getStreamTitle()) : item.title;
            // The status block is five lines: online or offline (any nonzero streamStatus counts
            // as online), current and unique listeners, peak, maximum, and bitrate, joined by the
            // platform line separator with none at the end.
            status = new StringBuilder()
                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sEOL)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sEOL)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(sEOL)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(sEOL)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } //result should be good
        else
        { // else
            trackInfoTitle = item.title;
            status = "";
        } // else
        trackInfoShoutcast = status;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections
        // for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo

    /**
     * Builds and shows a confirmation dialog. The callers' click listeners treat BUTTON_POSITIVE
     * as consent and every other value as refusal, and the cancel listener covers dismissal
     * without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    { // showPermissionDialog
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    } // showPermissionDialog

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * holds this playlist. For example, a service playing another screen's list leaves this screen
     * showing play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only the list that is playing shows the pause button
        boolean bPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (bPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (bPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here skips the line that would hide the pause button again.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    } // updatePlayPauseButtons

    /**
     * False when the cache service is missing or the name is null or empty; otherwise it checks
     * that the file at the cache service's local path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    { // isCachedFileAvailable
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    } // isCachedFileAvailable

    /**
     * @return true if the URL differs from the last page known to have no metadata
     */
    private boolean isNewBadUrl(String pageUrl)
    { //isNewBadUrl
        // A null URL never counts as new. While lastBadPageUrl is null, every non-null URL counts
        // as new.
        return (pageUrl != null) && !pageUrl.equals(lastBadPageUrl);
    } //isNewBadUrl

    /**
     * Used on API levels where writing system settings needs user approval. It stores the request,
     * then explains and opens the system write-settings screen; the answer returns to
     * onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index)
    { // requestWriteSettingsPermission
        permissionRequestCode = type;
        pendingRingtoneIndex = index;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    { // switch (which)
                        case DialogInterface.BUTTON_POSITIVE:
                        { // case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this
                            // application's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app231334"));
                            // Request code 50 is the value onActivityResult checks before
                            // replaying the stored ringtone request.
                            startActivityForResult(intent, 50);
                            break;
                        } // case DialogInterface.BUTTON_POSITIVE:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        { // default:
                            permissionRequestCode = -1;
                            pendingRingtoneIndex = -1;
                            break;
                        }
                    } // switch (which)
                } // onClick
            }, // new DialogInterface.OnClickListener()
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingRingtoneIndex = -1;
                } // onCancel
            } // new DialogInterface.OnCancelListener()
        ); // showPermissionDialog(
    } // requestWriteSettingsPermission

    /**
     * Hands the loaded playlist to the audio service, keeping the current track
     * if the service was playing the same list.
     */
    private void setPlaylistOnService(Playlist newPlaylist)
    { // setPlaylistOnService
        // Without a service or a new playlist there is nothing to hand over.
        if ((audioService == null) || (newPlaylist == null))
        { // if ((audioService == null) || (newPlaylist == null))
            return;
        } // if ((audioService == null) || (newPlaylist == null))
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        { // if (oldPlaylist != null)
            Playlist.ensureReady();
            // When the service holds this screen's own instance, the index is left alone and only
            // the state is copied below.
            if (!oldPlaylist.isSameInstance(playlist))
            { // if (!oldPlaylist.isSameInstance(playlist))
                // A service playing a different playlist is left untouched; the return also skips
                // setPlaylist, so that playback continues.
                if (!oldPlaylist.isSamePlaylist(newPlaylist))
                { // if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    return;
                } // if (!oldPlaylist.isSamePlaylist(newPlaylist))

                // The old index is kept only if it still points at the service's current item.
                // Otherwise the item is looked up in the new list, by item first and by URL id
                // second. For example, a track that moved from row 4 to row 2 yields index 2.
                int index = oldPlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                { // if ((index == -1) || !AudioItem.areSame(...))
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    { // if (item != null)
                        index = newPlaylist.indexOf(item);
                        if (index == -1)
                        { // if (index == -1)
                            index = newPlaylist.indexOfUrl(item.url);
                        } // if (index == -1)
                    } // if (item != null)
                    else
                    { // if (item == null)
                        index = -1;
                    } // if (item == null)
                } // if ((index == -1) || !AudioItem.areSame(...))

                // The found index is applied only when playable; -1 or a stale value leaves the
                // new playlist's own current index.
                if (newPlaylist.isValidIndex(index))
                { // if (newPlaylist.isPlayable(index))
                    newPlaylist.setCurrentIndex(index);
                } // if (newPlaylist.isPlayable(index))
            } // if (!oldPlaylist.isSameInstance(playlist))

            // Copying the service state lets the list rows of the new playlist show paused or
            // playing correctly.
            newPlaylist.playbackState = audioService.getState();
        } // if (oldPlaylist != null)
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    } // setPlaylistOnService

    /**
     * Null or empty text is ignored; otherwise the one reused Toast gets the new text, so quick
     * calls replace each other.
     */
    public void showToast(String text)
    { // showToast
        if ((text == null) || (text.length() == 0))
        { // if ((text == null) || (text.length() == 0))
            return;
        } // if ((text == null) || (text.length() == 0))
        if (toast == null)
        { // if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        } // if (toast == null)
        if (toast != null)
        { // if (toast != null)
            toast.setText(text);
            toast.show();
        } // if (toast != null)
    } // showToast

    /**
     * Colours the control-bar icons and texts. A swatchColor of -1 means deriving the colour from
     * the toolbar theme's text colour; if no toolbar theme resolves either, themeColor keeps its
     * previous value. accentTint is the theme's tint of that colour.
     */
    private void applyThemeColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                android.content.res.TypedArray resolvedTheme = ThemeUtils.getStyledAttributes(this, toolbarTheme);
                themeColor = ThemeUtils.getDefaultTextColor(resolvedTheme);
            }
        }
        else
        {
            themeColor = swatchColor;
        }

        // accentTint starts equal to themeColor and is replaced only when a toolbar theme
        // resolves.
        accentTint = themeColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            android.content.res.TypedArray resolvedTheme = ThemeUtils.getStyledAttributes(this, toolbarTheme);
            accentTint = ThemeUtils.resolveTextColor(resolvedTheme, themeColor);
        }

        // SRC_IN recolours the icon shapes with themeColor while keeping their transparency.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(themeColor);
        }
        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyThemeColor

    /**
     * Checks run in order: storage mounted, playlist present, index playable, not a live stream,
     * and telephony present for ringtones. The first failure shows a toast and stops; otherwise
     * SetRingtoneService receives the item, its folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int index, int type)
    { // setRingtoneFromTrack
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        { // if (!mounted)
            // getRingtoneTypeName throws for values other than the three RingtoneManager types,
            // which are the only ones callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } // if (!mounted)
        if (playlist == null)
        { // if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } // if (playlist == null)
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        { // if (item == null)
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } // if (item == null)
        if (item.trackType.isLiveStream())
        { // if (item.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } // if (item.type.isLiveStream())
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
        { // if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } // if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // setRingtoneFromTrack

    /**
     * Looks the time view up lazily, because onCreate inflates the controls from a ViewStub.
     */
    private void setTimeCurrentText(String timeText)
    { // setTimeCurrentText
        if (currentTimeText == null)
        { // if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);
        } // if (currentTimeText == null)
        if (currentTimeText != null)
        { // if (currentTimeText != null)
            currentTimeText.setText(timeText);
        } // if (currentTimeText != null)
    } // setTimeCurrentText

    /**
     * Plays a list row. The playlist's current index is set first, then the row item is read from
     * the adapter. A service and an item are both required; the service receives this playlist and
     * a play intent carrying the index.
     */
    private void playTrack(int index)
    { // playTrack
        if (playlist != null)
        { // if (playlist != null)
            playlist.setCurrentIndex(index);
        } // if (playlist != null)
        // recyclerView is set in onCreate and is assumed non-null here.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        { // if ((item != null) && (audioService != null))
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateUiFromService look it up again and write
            // the new track title, because that method only sets the title when this field is
            // null.
            trackTitleText = null;

            // Reached when a service reference exists but the connection flag is down. Binding
            // with the same intent lets onServiceConnected refresh the UI once it reconnects.
            if (!serviceBound)
            { // if (!serviceBound)
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            } // if (!serviceBound)
            updateUiFromService();
        } // if ((item != null) && (audioService != null))
    } // playTrack

    /**
     * statusText is updated even when no title view exists yet, so saved state and the stop
     * handling see the latest text.
     */
    private void setTrackTitleText(String trackText)
    {
        statusText = trackText;
        if (trackTitleText == null)
        { // if (trackTitleText == null)
            trackTitleText = findViewById(R.id.track_title);
        } // if (trackTitleText == null)
        if (trackTitleText != null)
        { // if (trackTitleText != null)
            trackTitleText.setText(trackText);
        } // if (trackTitleText != null)
    }

    /**
     * Supplies the repeat mode copied into loaded playlists and used by the repeat indicator: the
     * stored REPEAT_MODE, or OFF while none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    { // getRepeatMode
        String storedMode = getPlayerPrefs().getString("REPEAT_MODE", null);
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    } // getRepeatMode

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    { // getRingtoneTypeName
        String typeName = "";
        switch (type)
        { // switch (type)
            case RingtoneManager.TYPE_RINGTONE:
            { // case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            } // case RingtoneManager.TYPE_RINGTONE:
            case RingtoneManager.TYPE_NOTIFICATION:
            { // case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            } // case RingtoneManager.TYPE_NOTIFICATION:
            case RingtoneManager.TYPE_ALARM:
            { // case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            } // case RingtoneManager.TYPE_ALARM:
            default:
            { // default:
                throw new IllegalArgumentException("Invalid type: " + type);
            } // default:
        } // switch (type)
        return typeName;
    } // getRingtoneTypeName

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    { // getEventName
        return "Radio".toLowerCase() + "_event";
    } // getEventName

    /**
     * Rebuilds the playlist from resources through the manager service. A skeleton playlist with
     * id, modes and owner class is placed in the manager's static slot before the EXPAND intent is
     * sent. The resource arrays go as extras, with the result saved after expanding; the progress
     * indicator shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    { // expandPlaylist
        Intent intent = new Intent("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio87619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio87619/radio_playlist_231334_137436_87619";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService, so the current playlist is already in place when the EXPAND
        // intent is handled.
        Radio87619_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87619_track_files);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87619_track_titles);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87619_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87619_track_types);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio87619_playlist.json");
        // SAVE_AFTER_EXPANDING tells the manager to write "Radio87619_playlist.json" once
        // expanding finishes.
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    } // expandPlaylist

    /**
     * Load current playlist into the UI.
     *
     * Also starts playing if a track was requested for auto play
     */
    private void refreshPlaylistView()
    { // refreshPlaylistView
        if (recyclerView == null)
        { // if (recyclerView == null)
            return;
        } // if (recyclerView == null)

        // Create new list or use existing
        if (recyclerView.getAdapter() == null)
        { // if (recyclerView.getAdapter() == null)
            // The activity serves as context and as both the click and menu listener; later calls
            // only swap the playlist on the existing adapter.
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio87619
            ));
        } // if (recyclerView.getAdapter() == null)
        else
        { // if (recyclerView.getAdapter() != null)
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            { // if (adapter != null)
                adapter.setPlaylist(playlist);
            } // if (adapter != null)
        } // if (recyclerView.getAdapter() != null)

        // Scroll to the right place
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        { // if (prefs != null)
            // "listIndex" is the first fully visible row written by savePlaybackState, with 0 on a
            // fresh install.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            { // if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
            } // if (layoutManager != null)
        } // if (prefs != null)

        // Start playing?
        if ((playlist != null) && (audioService != null))
        { // if ((playlist != null) && (audioService != null))
            // A requested track plays only when the service is active, or paused on a different
            // playlist. autoPlayTrack is cleared either way, so the request is one-shot even when
            // skipped.
            if (autoPlayTrack >= 0)
            { // if (autoPlayTrack >= 0)
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist))
                { // if (audioService.isActive() || (audioService.isPaused() && !bSamePlaylist))
                    playTrack(autoPlayTrack);
                } // if (audioService.isActive() || (audioService.isPaused() && !bSamePlaylist))
                autoPlayTrack = -1;
            } // if (autoPlayTrack >= 0)
            else
            { // if (autoPlayTrack < 0)
                if (!autoPlayPending)
                { // if (!autoPlayPending)
                    // Without a pending request, the return also leaves autoPlayPending untouched.
                    return;
                } // if (!autoPlayPending)
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist))
                { // if (audioService.isActive() || (audioService.isPaused() && !bSamePlaylist))
                    playTrack(0);
                } // if (audioService.isActive() || (audioService.isPaused() && !bSamePlaylist))
            } // if (autoPlayTrack < 0)
            // Clearing here means onServiceConnected will not start track 0 a second time.
            autoPlayPending = false;
        } // if ((playlist != null) && (audioService != null))
    } // refreshPlaylistView

    /**
     * Player preferences live in a fixed file name, not tied to this screen, and hold the
     * PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev137436.app231334.AudioActivity", Context.MODE_PRIVATE);
    } // getPlayerPrefs

    /**
     * Supplies the shuffle mode given to newly built or loaded playlists: the stored PLAYLIST_MODE,
     * else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    { // getPlaylistMode
        String storedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
        { // if (mode == null)
            if (playlist != null)
            { // if (playlist != null)
                return playlist.shuffleMode;
            } // if (playlist != null)
            if (audioService != null)
            { // if (audioService != null)
                return audioService.getShuffleMode();
            } // if (audioService != null)
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        } // if (mode == null)
        return mode;
    } // getPlaylistMode

    /**
     * Persists the list position and playback state in this activity's own preferences. It does
     * nothing without a layout manager; when no row is fully visible, row 0 is stored.
     */
    private void savePlaybackState()
    { // savePlaybackState
        if (layoutManager != null)
        { // if (layoutManager != null)
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            { // if (index == RecyclerView.NO_POSITION)
                index = 0;
            } // if (index == RecyclerView.NO_POSITION)

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            { // if (prefs != null)
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                { // if (editor != null)
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    { // if (playlist != null)
                        // Stores the playlist's state name and current index next to the scroll
                        // position, all in one synchronous commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if (playlist != null)
                    editor.commit();
                } // if (editor != null)
            } // if (prefs != null)
        } // if (layoutManager != null)
    } // savePlaybackState

    /**
     * True when the service holds a playlist equal to this one, whether or not it is currently
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    { // isPlayingThisPlaylist
        return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    } // isPlayingThisPlaylist

    /**
     * Forces the time text visible after stopping, so it is not left hidden in the middle of a
     * blink. It needs the view to exist.
     */
    private void stopBlinking()
    { // stopBlinking
        if ((blinkTimer != null) && (currentTimeText != null))
        { // if ((blinkTimer != null) && (currentTimeText != null))
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        } // if ((blinkTimer != null) && (currentTimeText != null))
    } // stopBlinking

    /**
     * Before API 23 no approval is needed, so the answer is always true.
     */
    private boolean canWriteSettings()
    { // canWriteSettings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        { // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        } // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        return true;
    } // canWriteSettings

    /**
     * A missing TelephonyManager counts as phone-capable. Only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean isPhoneCapable()
    { // isPhoneCapable
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // isPhoneCapable

    /**
     * Playlist refresh started; show the progress on the refresh item,
     * or remember to show it once the menu exists.
     */
    private void showRefreshItem()
    { // showRefreshItem
        refreshInProgress = true;
        if (refreshMenuItem != null)
        { // if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag stays true only while the menu item does not exist yet, and
            // onCreateOptionsMenu checks it later.
            refreshInProgress = false;
        } // if (refreshMenuItem != null)
    } // showRefreshItem

    /**
     * Returns the seek bar and time text to zero, looking the bar up first if needed.
     */
    private void resetProgress()
    { // resetProgress
        if (seekBar == null)
        { // if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        } // if (seekBar == null)
        if (seekBar != null)
        { // if (seekBar != null)
            seekBar.setProgress(0);
        } // if (seekBar != null)
        setTimeCurrentText("0:00");
    } // resetProgress

    /**
     * Refresh of playlist completed; see showRefreshItem()
     */
    private void hideRefreshItem()
    { // hideRefreshItem
        if (refreshMenuItem != null)
        { // if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } // if (refreshMenuItem != null)
        // Always cleared, so a later menu rebuild will not show progress again.
        refreshInProgress = false;
    } // hideRefreshItem

    /**
     * Syncs the control bar with the service, but only when the service holds this playlist. It
     * sets the title when the view was dropped, sets the elapsed time, restarts the one-second
     * position loop while playing, and finally sets play or pause.
     */
    private void updateUiFromService()
    {
        if ((audioService == null) || !isPlayingThisPlaylist())
        { // if ((audioService == null) || !isPlayingThisPlaylist())
            return;
        } // if ((audioService == null) || !isPlayingThisPlaylist())

        if (audioService.hasCurrentTrack())
        { // if (audioService.hasCurrentTrack())
            if (trackTitleText == null)
            { // if (trackTitleText == null)
                // The title is written only when the cached view is null, after playTrack or
                // onStop cleared it, so broadcast text set in between is not overwritten on every
                // call.
                setTrackTitleText(audioService.getCurrentTitle());
            } // if (trackTitleText == null)
            int position = audioService.getPosition();
            setTimeCurrentText((position != -1) ? TimeFormat.format(position) : "0:00");
            if (audioService.isPlaying() && (currentTimeText != null))
            { // if (audioService.isPlaying() && (currentTimeText != null))
                currentTimeText.postDelayed(positionUpdater, 1000L);
            } // if (audioService.isPlaying() && (currentTimeText != null))
        } // if (audioService.hasCurrentTrack())
        else
        { // if (!audioService.hasCurrentTrack())
            setTimeCurrentText("0:00");
        } // if (!audioService.hasCurrentTrack())

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Places this playlist in the manager's static slot before sending SAVE, because the intent
     * itself carries only the file name.
     */
    private void savePlaylistToDisk()
    { // savePlaylistToDisk
        Intent saveIntent = new Intent("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.action.SAVE", null,
            this, Radio87619_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio87619_playlist.json");
        Radio87619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    } // savePlaylistToDisk

    private void startBlinking()
    { // startBlinking
        if (blinkTimer != null)
        { // if (blinkTimer != null)
            blinkTimer.start();
        } // if (blinkTimer != null)
    } // startBlinking

    /**
     * Negative positions, such as a holder without a position, are ignored; any other position is
     * played through playTrack.
     */
    @Override
    public final void onTrackClick(int viewHolderPosition)
    { // onTrackClick
        if (viewHolderPosition < 0)
            return;

        playTrack(viewHolderPosition);

        getEventName();
        getActivityTitleForAnalytics();
    } // onTrackClick

    /**
     * Builds a row's context menu. Each entry's item id is the track index, and its group id says
     * the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * decodes both.
     */
    @Override
    public final void onTrackMenu(ContextMenu menu, int index)
    { // onTrackMenu
        if ((playlist == null) || !playlist.isValidIndex(index))
        { // if ((playlist == null) || !playlist.isPlayable(index))
            return;
        } // if ((playlist == null) || !playlist.isPlayable(index))

        AudioItem item = playlist.getItem(index);
        if (item != null)
        { // if (item != null)
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } // if (item != null)
        else
        { // if (item == null)
            // A null item still gets the menu with a generic header, but without the info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } // if (item == null)

        // Can't set as ringtone unless there's a phone installed
        if (ringtoneAllowed && isPhoneCapable())
        { // if (ringtoneAllowed && isPhoneCapable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        } // if (ringtoneAllowed && isPhoneCapable())
        if (notificationAllowed)
        { // if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        } // if (notificationAllowed)
        if (alarmAllowed)
        { // if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        } // if (alarmAllowed)
        if (shareAllowed)
        { // if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        } // if (shareAllowed)
    } // onTrackMenu

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio87619_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    } // getActivityTypeForAnalytics

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed as is to the shared checker.
        return Radio87619.parentChecker.isReachable(this, "material");
    } // isParentReachable

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen under request code 50. If writing is now
     * allowed and a request is stored, it is replayed through setRingtoneWithPermission, which may
     * then ask for storage permission; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { // onActivityResult
        if (requestCode == 50)
        { // if (requestCode == 50)
            if (canWriteSettings())
            { // if (canWriteSettings())
                if ((permissionRequestCode != -1) && (pendingRingtoneIndex != -1))
                { // if ((permissionRequestCode != -1) && (pendingRingtoneIndex != -1))
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneIndex);
                } // if ((permissionRequestCode != -1) && (pendingRingtoneIndex != -1))
            } // if (canWriteSettings())
            else
            { // if (!canWriteSettings())
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            } // if (!canWriteSettings())
        } // if (requestCode == 50)

        // Every result, including code 50, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed()
    { // onBackPressed
        super.onBackPressed();
    } // onBackPressed

    /**
     * Handles the control-bar buttons. Play, pause and stop go straight to the service. Previous
     * and next go to the service only when it holds this playlist; otherwise they move the local
     * selection. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v)
    { // onClick
        if (v == null)
        { // if (v == null)
            return;
        } // if (v == null)

        Intent intent = null;

        int id = v.getId();
        switch (id)
        { // switch (id)
            case R.id.play:
            {
                if (audioService != null)
                { // if (audioService != null)
                    // The service receives this playlist before the intent, so TRACK_INDEX refers
                    // to it. With no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                } // if (audioService != null)
                break;
            } // case R.id.play:
            case R.id.pause:
            {
                if (audioService != null)
                { // if (audioService != null)
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if (audioService != null)
                break;
            } // case R.id.pause:
            case R.id.stop:
            {
                if (audioService != null)
                { // if (audioService != null)
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if (audioService != null)
                break;
            } // case R.id.stop:
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                { // if (isPlayingThisPlaylist())
                    // isPlayingThisPlaylist being true already proves audioService is non-null.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if (isPlayingThisPlaylist())
                else if (playlist != null)
                { // if (playlist != null)
                    // Only the local selection moves; nothing plays, and notifyDataSetChanged
                    // redraws the rows so the new current track shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    { // if (adapter != null)
                        adapter.notifyDataSetChanged();
                    } // if (adapter != null)
                } // if (playlist != null)
                else
                { // if (playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if (playlist == null)
                break;
            } // case R.id.prev:
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                { // if (isPlayingThisPlaylist())
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if (isPlayingThisPlaylist())
                else if (playlist != null)
                { // if (playlist != null)
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    { // if (adapter != null)
                        adapter.notifyDataSetChanged();
                    } // if (adapter != null)
                } // if (playlist != null)
                else
                { // if (playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if (playlist == null)
                break;
            } // case R.id.next:
            case R.id.indicator_shuffle:
            {
                // SHUFFLE switches to SEQUENTIAL; any other mode switches to SHUFFLE, each with
                // its confirmation toast.
                switch (getPlaylistMode())
                { // switch
                    case SHUFFLE:
                    { // case SHUFFLE:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    } // case SHUFFLE:
                    case SEQUENTIAL:
                    default:
                    { // default
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    } // default
                } // switch (getPlaylistMode())
                break;
            } // case R.id.indicator_shuffle:
            case R.id.indicator_repeat:
            {
                // The cycle goes OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF,
                // based on the value getRepeatMode returns.
                switch (getRepeatMode())
                { // switch
                    case OFF:
                    { // case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    } // case OFF:
                    case ONE_TRACK:
                    { // case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    } // case ONE_TRACK:
                    case ALL_TRACKS:
                    { // case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    } // case ALL_TRACKS:
                    default:
                        break;
                } // switch (getRepeatMode())
                break;
            } // case R.id.indicator_repeat:
        } // switch (id)
    } // onClick

    /**
     * Dispatches row context actions. The item id is the track index and the group id is the
     * action; handled groups always return true, even when their preconditions fail and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    { // onContextItemSelected
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the base class.
        if (itemId == -1)
        { // if (itemId == -1)
            return super.onContextItemSelected(item);
        } // if (itemId == -1)

        int groupId = item.getGroupId();
        if (groupId == 6)
        { // track info
            if (playlist != null)
            { // if (playlist != null)
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                { // if (track != null)
                    track.trackType.isLiveStream();
                    // The track is stored before showDialog(3), because onPrepareDialog reads
                    // pendingTrack to choose and start the loader.
                    pendingTrack = track;
                    showDialog(3);
                } // if (track != null)
            } // if (playlist != null)
            return true;
        } // track info

        switch (groupId)
        { // switch (groupId)
            case 1:
            case 2:
            case 3:
            {
                // Groups 1, 2 and 3 map to ringtoneAllowed, notificationAllowed and alarmAllowed,
                // and the group number doubles as the sound type.
                boolean allowed = (groupId == 1) ? ringtoneAllowed : ((groupId == 2) ? notificationAllowed : alarmAllowed);
                if (allowed)
                { // if (allowed)
                    // Write-settings approval comes first. Without it, the request is stored and
                    // the settings screen opens, and onActivityResult resumes from there.
                    if (canWriteSettings())
                    { // if (canWriteSettings())
                        setRingtoneWithPermission(groupId, itemId);
                        return true;
                    } // if (canWriteSettings())
                    requestWriteSettingsPermission(groupId, itemId);
                    return true;
                } // if (allowed)
                return true;
            }
            case 4:
            {
                if (shareAllowed)
                { // if (shareAllowed)
                    Intent intent = null;
                    if (playlist != null)
                    { // if (playlist != null)
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        { // if (track != null)
                            String text = buildNowPlayingText(track);
                            // An empty share text falls back to the listening_to template with the
                            // app name.
                            String shareText = (text.length() == 0)
                                ? getString(R.string.listening_to, AppName.getName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } // if (track != null)
                        else
                        { // if (track == null)
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } // if (track == null)
                    } // if (playlist != null)
                    else
                    { // if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if (playlist == null)
                    if (intent != null)
                    { // if (intent != null)
                        startActivity(intent);
                        return true;
                    } // if (intent != null)
                } // if (shareAllowed)
                return true;
            }
            case 11:
            { // download and play
                if (playlist != null)
                { // if (playlist != null)
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
                    { // if downloadable
                        // A fresh request code keeps this PendingIntent distinct from others for
                        // the same service, which would otherwise be matched and reused.
                        int requestCode = NotificationIds.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app231334.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        { // if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_ID", playlist.id);
                        } // if (playlist != null)
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_MANAGER_PREFIX", Radio87619_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        { // if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev137436.app231334.extra.TITLE", title);
                        } // if ((title != null) && !title.isEmpty())
                        // The playlist load intent is wrapped as its own PendingIntent, also with
                        // a fresh request code, so the player can reload
                        // "Radio87619_playlist.json" when it starts from the cache callback.
                        Intent loadIntent = Radio87619_PlaylistManager.buildLoadIntent(this, "Radio87619_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent, the download is never started, and a toast
                        // explains that the audio service could not be started.
                        if (playPendingIntent == null)
                        { // if (playPendingIntent == null)
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } // if (playPendingIntent == null)
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent starts it.
                        if (audioCacheService != null)
                        { // if (audioCacheService != null)
                            audioCacheService.download(track.url, false, true, playPendingIntent);
                        } // if (audioCacheService != null)
                        else
                        { // if (audioCacheService == null)
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        } // if (audioCacheService == null)
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    } // if downloadable
                } // if (playlist != null)
                return true;
            } // download and play
            case 12:
            { // download
                if (playlist != null)
                { // if (playlist != null)
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
                    { // if downloadable
                        // A direct call when bound; otherwise the same DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                        { // if (audioCacheService != null)
                            audioCacheService.downloadFile(track.url);
                            return true;
                        } // if (audioCacheService != null)
                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    } // if downloadable
                } // if (playlist != null)
                return true;
            } // download
            case 13:
            { // cancel download
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if ((playlist != null) && (audioCacheService != null))
                { // if ((playlist != null) && (audioCacheService != null))
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    { // if (track != null)
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    } // if (track != null)
                } // if ((playlist != null) && (audioCacheService != null))
                return true;
            } // cancel download
            case 14:
            case 15:
            { // play
                // Groups 14 and 15 both play the selected row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            } // play
            case 16:
            case 17:
            { // pause or stop the current track
                // Pause (16) or stop (17) applies only when the row is the service's current track
                // of this same playlist; any other row is ignored.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                { // if current track
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    String action = (groupId == 16) ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                    return true;
                } // if current track
                return true;
            } // pause or stop the current track
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                { // if ((audioService != null) && (playlist != null))
                    boolean bUpdated = false;
                    // For the current track of this playlist, playback stops before its cache
                    // entry is reset with resetItem(key, 0). For other rows only the entry is
                    // reset, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    { // if current track
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                        { // if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        } // if (audioCacheService != null)
                        bUpdated = true;
                    } // if current track
                    else if (audioCacheService != null)
                    { // else if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        bUpdated = true;
                    } // else if (audioCacheService != null)
                    // Rows are redrawn only when something changed, so the cache state shown is
                    // refreshed.
                    if (bUpdated)
                    { // if (bUpdated)
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        { // if (adapter != null)
                            adapter.notifyDataSetChanged();
                        } // if (adapter != null)
                    } // if (bUpdated)
                } // if ((audioService != null) && (playlist != null))
                return true;
            }
            case 19:
            { // delete cached file
                if (playlist != null)
                { // if (playlist != null)
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    { // if (track != null)
                        // A bound cache service deletes directly; otherwise a DELETE intent for
                        // the track URL goes to AudioCacheService.
                        if (audioCacheService != null)
                        { // if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(track.url);
                            return true;
                        } // if (audioCacheService != null)
                        Intent deleteIntent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    } // if (track != null)
                } // if (playlist != null)
                return true;
            } // delete cached file
            default:
                return super.onContextItemSelected(item);
        } // switch (groupId)
    } // onContextItemSelected

    /**
     * Sets up the screen. It inflates the controls, wires the buttons and list, restores saved
     * fields, reads the auto-play extra, then starts the playlist: loaded or expanded through the
     * manager, or built in place from resources when fixed. If the manager is already busy, the
     * activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { // onCreate
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87619_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        { // if (stub != null)
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the ids of the controls layout itself, which the later
            // findViewById calls rely on.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            { // if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
            } // if (stub.inflate() == null)
        } // if (stub != null)

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list is assumed present in the layout; fixed size lets RecyclerView skip relayout
        // when the adapter's contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        { // if (appNameResId == -1)
            appNameResId = AppName.getResourceId(this);
        } // if (appNameResId == -1)

        boolean bTrackInfoPending;
        if (savedInstanceState != null)
        { //if restored
            // A restored pendingTrack also counts as info pending, so the playlist load below uses
            // a zero max age while the dialog is rebuilt.
            bTrackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bTrackInfoPending;
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            { // if (pendingTrack != null)
                bTrackInfoPending = true;
            } // if (pendingTrack != null)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            { // if (statusText != null)
                // Restores the last title text, which also sets statusText.
                setTrackTitleText(statusText);
            } // if (statusText != null)
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } //if restored
        else
        { // if (savedInstanceState == null)
            bTrackInfoPending = false;
        } // if (savedInstanceState == null)

        Intent intent = getIntent();
        if (intent != null)
        { // if (intent != null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // if (intent != null)
        // Auto-play of track 0 is never requested at creation; only an explicit AutoPlayTrack
        // index can start playback.
        autoPlayPending = false;

        if (!Radio87619_PlaylistManager.isLoadingOrExpanding(this))
        { // if (!Radio87619_PlaylistManager.isLoadingOrExpanding(this))
            // The return value decides between an expandable playlist handled by the manager and a
            // fixed one built here.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio87619_track_types,
                R.array.Radio87619_track_files
            );
            if (playlistExpandable)
            { // if (playlistExpandable)
                needRefreshAction = true;
                // The max age is one day; while the track-info dialog is shown or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !bTrackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } // if (playlistExpandable)
            else
            { // if (!playlistExpandable)
                // Fixed playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio87619/radio_playlist_231334_137436_87619";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                    this,
                    R.array.Radio87619_track_files,
                    R.array.Radio87619_track_titles,
                    R.array.Radio87619_track_descriptions,
                    R.array.Radio87619_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // The fixed playlist is ready at once, so the list appears without waiting for a
                // broadcast.
                refreshPlaylistView();
            } // if (!playlistExpandable)
        } // if (!Radio87619_PlaylistManager.isLoadingOrExpanding(this))
        else
        { // if (Radio87619_PlaylistManager.isLoadingOrExpanding(this))
            if (savedInstanceState == null)
            { // if (savedInstanceState == null)
                // Only a fresh start recomputes the flags; a restored instance keeps the saved
                // NeedRefreshAction and PlaylistIsExpandable values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio87619_track_types,
                    R.array.Radio87619_track_files
                );
            } // if (savedInstanceState == null)
            // An expansion in progress shows the refresh progress at once, or stores it until the
            // menu exists.
            if (Radio87619_PlaylistManager.isExpanding(this))
            { // if (Radio87619_PlaylistManager.isExpanding(this))
                showRefreshItem();
            } // if (Radio87619_PlaylistManager.isExpanding(this))
        } // if (Radio87619_PlaylistManager.isLoadingOrExpanding(this))

        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        { // if (display != null)
            displayRotation = display.getRotation();
        } // if (display != null)
        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies real colours.
        applyThemeColor(-1);
    } // onCreate

    /**
     * Creates dialog 2, the track info with a view kept in trackInfoView, and dialog 3, a progress
     * dialog. Content and loaders are set in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog by button or by cancel clears showingTrackInfo,
                        // so it is not restored after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                { //onCancel
                    // Cancelling while loading stops the loader and removes dialog 3, so the next
                    // showDialog(3) builds a fresh one.
                    if (runningTask != null)
                    { //if
                        runningTask.cancel(true);
                        runningTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    } //if
                } //onCancel
            });
            return progress;
        }

        default:
        {
            return super.onCreateDialog(id);
        }
        }
    }

    /**
     * Trims the menu. Share stays pinned as an action only when shareMenuEnabled; refresh stays
     * only when needRefreshAction, and a progress that started before the menu existed is replayed
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    { // onCreateOptionsMenu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        { // if (shareMenuEnabled)
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            { // if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                { // if (shareItem != null)
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                } // if (shareItem != null)
            } // if (shareItem != null)
        } // if (shareMenuEnabled)
        else
        { // if (!shareMenuEnabled)
            menu.removeItem(R.id.share);
        } // if (!shareMenuEnabled)

        if (needRefreshAction)
        { // if (needRefreshAction)
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            { // if (refreshInProgress)
                showRefreshItem();
            } // if (refreshInProgress)
        } // if (needRefreshAction)
        else
        { // if (!needRefreshAction)
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // if (!needRefreshAction)

        // The trimmed menu is handed to the base class's three-argument helper.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad()
    { // onDelayedAdLoad
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad

    /**
     * Cancels a running info loader and drops the track and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy()
    { // onDestroy
        if (runningTask != null)
        {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    } //onDestroy

    /**
     * Options that are handled set handled; any item left with handled false is also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    { // onOptionsItemSelected
        boolean handled = false;
        switch (item.getItemId())
        { // switch
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            } // case R.id.goto_current_track:
            case R.id.refresh:
            { // case R.id.refresh:
                // Persist now, then reload the list
                savePlaybackState();
                // Scroll and state are saved first, so the position survives the list swap when
                // PLAYLIST_EXPANDED arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            } // case R.id.refresh:
            case R.id.repeat_mode_all:
            { // case R.id.repeat_mode_all:
                if (playlist != null)
                { // if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } // if (playlist != null)
                break;
            } // case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            {  // case R.id.repeat_mode_off:
                if (playlist != null)
                { // if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } // if (playlist != null)
                break;
            } // case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            { // case R.id.repeat_mode_single:
                if (playlist != null)
                { // if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } // if (playlist != null)
                break;
            } // case R.id.repeat_mode_single:
            case R.id.share:
            { // case R.id.share:
                String title = "";
                // The share text prefers the service's current title, skipped when it equals the
                // no_track placeholder, followed by a web URL after a space. Without a service
                // track, the playlist's current item is formatted; the app-name template is the
                // final fallback.
                if ((audioService != null) && audioService.hasCurrentTrack())
                { // if ((audioService != null) && audioService.hasCurrentTrack())
                    String currentTitle = audioService.getCurrentTitle();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track)))
                    { // if ((currentTitle != null) && (currentTitle.length() > 0))
                        title = getString(R.string.listening_to, currentTitle);
                    } // if ((currentTitle != null) && (currentTitle.length() > 0))
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUrl())
                    { // if ((currentItem != null) && currentItem.hasWebUrl())
                        if (title.length() > 0)
                        { // if (title.length() > 0)
                            title += " ";
                        } // if (title.length() > 0)
                        title += currentItem.url;
                    } // if ((currentItem != null) && currentItem.hasWebUrl())
                } // if ((audioService != null) && audioService.hasCurrentTrack())
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                { // else if (playlist != null)
                    title = buildNowPlayingText(playlist.getCurrentItem());
                } // else if (playlist != null)

                if (title.length() == 0)
                { // if (title.length() == 0)
                    title = getString(R.string.listening_to, AppName.getName(this, appNameResId));
                } // if (title.length() == 0)

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);

                handled = true;
                break;
            } // case R.id.share:
            case R.id.shuffle_mode_off:
            { // case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            } // case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            { // case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            } // case R.id.shuffle_mode_on:
            case R.id.stop:
            { // case R.id.stop:
                if (audioService != null)
                { // if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } // if (audioService != null)
                handled = true;
                break;
            } // case R.id.stop:
            default:
                break;
        } // switch

        if (!handled)
        { // if (!handled)
            return super.onOptionsItemSelected(item);
        } // if (!handled)

        return true;
    } // onOptionsItemSelected

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    { // onPause
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    } // onPause

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info lookup for dialog 3 based on
     * what kind of item pendingTrack is.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    { //
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        { //if track info
            if (showingTrackInfo && (trackInfoView != null))
            { //if dialog
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                { //if
                    // An empty title falls back to track_has_no_title, so the title line is never
                    // blank.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                } //if

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, rule and text only when the text is non-empty, and hides all three
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                { //if has artist
                    if (artistView != null)
                    { //if
                        artistView.setVisibility(View.VISIBLE);
                    } //if
                    if (artistLineView != null)
                    { //if
                        artistLineView.setVisibility(View.VISIBLE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    } //if
                } //if has artist
                else
                { //else
                    if (artistView != null)
                    { //if
                        artistView.setVisibility(View.GONE);
                    } //if
                    if (artistLineView != null)
                    { //if
                        artistLineView.setVisibility(View.GONE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setVisibility(View.GONE);
                    } //if
                } //else

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                { //if has album
                    if (albumView != null)
                    { //if
                        albumView.setVisibility(View.VISIBLE);
                    } //if
                    if (albumLineView != null)
                    { //if
                        albumLineView.setVisibility(View.VISIBLE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    } //if
                } //if has album
                else
                { //else
                    if (albumView != null)
                    { //if
                        albumView.setVisibility(View.GONE);
                    } //if
                    if (albumLineView != null)
                    { //if
                        albumLineView.setVisibility(View.GONE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setVisibility(View.GONE);
                    } //if
                } //else

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                { //if has year
                    if (yearView != null)
                    { //if
                        yearView.setVisibility(View.VISIBLE);
                    } //if
                    if (yearLineView != null)
                    { //if
                        yearLineView.setVisibility(View.VISIBLE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    } //if
                } //if has year
                else
                { //else
                    if (yearView != null)
                    { //if
                        yearView.setVisibility(View.GONE);
                    } //if
                    if (yearLineView != null)
                    { //if
                        yearLineView.setVisibility(View.GONE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setVisibility(View.GONE);
                    } //if
                } //else

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                { //if has shoutcast
                    if (shoutcastView != null)
                    { //if
                        shoutcastView.setVisibility(View.VISIBLE);
                    } //if
                    if (shoutcastLineView != null)
                    { //if
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    } //if
                } //if has shoutcast
                else
                { //else
                    if (shoutcastView != null)
                    { //if
                        shoutcastView.setVisibility(View.GONE);
                    } //if
                    if (shoutcastLineView != null)
                    { //if
                        shoutcastLineView.setVisibility(View.GONE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setVisibility(View.GONE);
                    } //if
                } //else

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                { //if has description
                    if (descriptionView != null)
                    { //if
                        descriptionView.setVisibility(View.VISIBLE);
                    } //if
                    if (descriptionLineView != null)
                    { //if
                        descriptionLineView.setVisibility(View.VISIBLE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        { //if
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; restoring it earlier would have no height to scroll into.
                            scrollView.post(new Runnable()
                            { // Runnable
                                @Override
                                public final void run()
                                { //
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // run
                            }); // new Runnable()
                        } //if
                        // The description is the last section, so returning here skips nothing.
                        return;
                    } //if
                } //if has description
                else
                { //else
                    if (descriptionView != null)
                    { //if
                        descriptionView.setVisibility(View.GONE);
                    } //if
                    if (descriptionLineView != null)
                    { //if
                        descriptionLineView.setVisibility(View.GONE);
                    } //if
                    if (textView != null)
                    { //if
                        textView.setVisibility(View.GONE);
                    } //if
                } //else
            } //if dialog
        } //if track info

        else if (id == 3)
        { //if getting info
            final AudioItem item = pendingTrack;
            if (item != null)
            { //if pending info
                // A live stream's metadata is queried over the network unless its URL equals
                // lastBadPageUrl, which shows the dialog with an empty result instead.
                if (item.trackType.isLiveStream())
                { //if live stream
                    if (isNewBadUrl(item.url))
                    { // if (isNewBadUrl(item.url))
                        pendingTrack = item;
                        BackgroundTaskListener<ShoutcastInfo> processor = new BackgroundTaskListener<ShoutcastInfo>()
                        { //IMetadataProcessor
                            @Override
                            public void onResult(ShoutcastInfo result)
                            { //processResult
                                showTrackInfo(item, result);
                            } //processResult
                        }; //IMetadataProcessor
                        // The loader is stored in runningTask before execute, so a cancel can stop
                        // it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));
                        runningTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    } // if (isNewBadUrl(item.url))
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                } //if live stream

                pendingTrack = item;
                BackgroundTaskListener<TrackMetadata> processor = new BackgroundTaskListener<TrackMetadata>()
                { //IMetadataProcessor
                    @Override
                    public void onResult(TrackMetadata result)
                    { //processResult
                        if (handler != null) handler.post(new Runnable() { @Override public void run() { new TrackInfoLoadedCallback(Radio87619.this, item).onResult(result); } });
                    } //processResult
                    @Override public void onFailure() { runningTask = null; pendingTrack = null; if (handler != null) handler.post(new TrackInfoFailureRunnable(Radio87619.this)); }
                }; //IMetadataProcessor

                // Asset tracks are opened from the app assets, files are read directly, and both
                // report through the same processor to showTrackInfo.
                if (item.isAsset())
                { // if (item.isAsset())
                    AssetInfoTask task = new AssetInfoTask(processor);
                    runningTask = task;
                    try
                    { // try
                        String trackPath = item.url;
                        String trackFolder = (playlist != null) ? playlist.folder : null;
                        // The asset path joins the playlist folder and the track URL. Folder
                        // "music" and URL "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String assetPath = ((trackFolder != null) && !"".equals(trackFolder)) ? trackFolder + "/" + trackPath : trackPath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } // try
                    catch (IOException e)
                    { // catch (IOException e)
                        // A missing asset clears the in-flight state and still opens the info
                        // dialog, with empty metadata.
                        e.printStackTrace();
                        runningTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        { // if (handler != null)
                            handler.post(new Runnable()
                            { // Runnable
                                @Override
                                public final void run()
                                { //
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                } // run
                            }); // Runnable
                        } // if (handler != null)
                        return;
                    } // catch (IOException e)
                } // if (item.isAsset())

                UriInfoTask task = new UriInfoTask(processor);
                runningTask = task;
                task.execute(new String[]{item.url});
                return;
            } //if pending info

            // Without a pending track, for example after a restore with nothing in flight, the
            // progress dialog is removed in a posted runnable that runs after preparation returns.
            if (handler != null)
            { // if (handler != null)
                handler.post(new Runnable()
                { // Runnable
                    @Override
                    public final void run()
                    { //
                        removeDialog(3);
                    } // run
                }); // new Runnable()
            } // if (handler != null)
        } //if getting info
    } //onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { // onPrepareOptionsMenu
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setRingtoneWithPermission. A grant sets
     * the stored track for that type; a denial or empty results leave things as they are. The
     * stored request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    )
    { // onRequestPermissionsResult
        switch (requestCode)
        { // switch(requestCode)
            case 1:
            { // case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { // if granted
                    setRingtoneFromTrack(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                } // if granted
                break;
            } // case 1:
            case 2:
            { // case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { // if granted
                    setRingtoneFromTrack(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // if granted
                break;
            } // case 2:
            case 3:
            { // case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { // if granted
                    setRingtoneFromTrack(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                } // if granted
                break;
            } // case 3:
            default:
            { // default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } // switch(requestCode)

        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    } // onRequestPermissionsResult

    /**
     * When the playlist is expandable and the manager last reported EXPANDED, the list is expanded
     * again; if it reported SAVED, it is reloaded with a one-day max age. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    { // onRestart
        super.onRestart();

        if (playlistExpandable)
        { // if (playlistExpandable)
            AdManager.reset();

            PlaylistStatus status = Radio87619_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            { // if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
                return;
            } // if (status == PlaylistStatus.EXPANDED)
            if (status == PlaylistStatus.SAVED)
            { // if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            } // if (status == PlaylistStatus.SAVED)
        } // if (playlistExpandable)
    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { // onRestoreInstanceState
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onResume()
    { // onResume
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    { // onRetainCustomNonConfigurationInstance
        // The flag stays true until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    /**
     * Writes every field that onCreate reads back, under the same keys. The scroll offset is read
     * from the live dialog only while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    { // onSaveInstanceState
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        { // if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        } // if (pendingTrack != null)
        outState.putString("LastBad7Html", lastBadPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        { //if showing track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            { //if
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } //if
        } //if showing track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    /**
     * Refreshes the stream type, binds the audio service once, registers the three local receivers
     * once, and syncs the bar. The sync does nothing until the service is bound and holds this
     * playlist.
     */
    @Override
    protected void onStart()
    { // onStart
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        { // if (!serviceBound && !serviceBindRequested)
            serviceBindRequested = true;
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app231334.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } // if (!serviceBound && !serviceBindRequested)
        bindService(new Intent("com.mivorio.dev137436.app231334.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receivers for updates
        if (audioServiceReceiver == null)
        { // if (audioServiceReceiver == null)
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            { // if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // if (audioServiceReceiver != null)
        }
        if (ringtoneReceiver == null)
        { // if (ringtoneReceiver == null)
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app231334.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            { // if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            } // if (ringtoneReceiver != null)
        }
        if (playlistReceiver == null)
        { // if (playlistReceiver == null)
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            { // if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
            } // if (playlistReceiver != null)
        }

        updateUiFromService();
    } // onStart

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * unbinds, unregisters the receivers and drops cached views. The next onStart and
     * updateUiFromService look those views up again.
     */
    @Override
    protected void onStop()
    { // onStop
        super.onStop();
        if (playlistExpandable && !Radio87619_PlaylistManager.isSavingOrExpanding(this))
        { // if (playlistExpandable && !Radio87619_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToDisk();
        } // if (playlistExpandable && !Radio87619_PlaylistManager.isSavingOrExpanding(this))
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBindRequested)
        { // if (serviceBindRequested)
            // A requested bind is undone even if it has not connected yet or the service has
            // disconnected since; both flags are reset, so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        } // if (serviceBindRequested)
        unbindService(cacheServiceConnection); cacheBound = false;
        if (audioServiceReceiver != null)
        { // if (audioServiceReceiver != null)
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // if (audioServiceReceiver != null)
        if (ringtoneReceiver != null)
        { // if (ringtoneReceiver != null)
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if (ringtoneReceiver != null)
        if (playlistReceiver != null)
        { // if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if (playlistReceiver != null)

        // Clean up
        trackTitleText = null;
        seekBar = null;
        hideRefreshItem();
    } // onStop

    /**
     * A swatch of -1 leaves the bar background alone; the window colour always goes to
     * applyThemeColor, where -1 means deriving the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int windowColor)
    {
        if (swatchColor != -1)
        { // if (swatchColor != -1)
            toolbarSwatchColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            { // if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
            } // if (musicControls != null)
        } // if (swatchColor != -1)
        applyThemeColor(windowColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // setContentView

    public class SetRingtoneReceiver extends BroadcastReceiver
    { //SetRingtoneReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { //onReceive
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_SET".equals(action))
            { // if not RINGTONE_SET
                "com.mivorio.dev137436.app231334.SetRingtoneService.ERROR".equals(action);
            } // if not RINGTONE_SET
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Applies playlist manager results. LOADED replaces the playlist and saves it; NOT_LOADED
     * starts an expand; EXPANDED replaces the playlist and ends the progress; ERROR ends the
     * progress for expand failures only. SAVED needs no handling.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    { //PlaylistManagerReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { //onReceive
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            { // if PLAYLIST_LOADED
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or one equal to the old local playlist, so it follows this screen's
                // list.
                boolean bSyncAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                { // if (newPlaylist != null)
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service hand-off runs before the view refresh, so refreshPlaylistView
                    // already sees the reconciled service state when it decides on auto-play.
                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    // The newly loaded list is written straight back to disk through the manager.
                    savePlaylistToDisk();
                    if (bSyncAudioService)
                    { // if (bSyncAudioService)
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } // if (bSyncAudioService)
                    updateUiFromService();
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    { // if paused on this playlist
                        startBlinking();
                    } // if paused on this playlist
                } // if (newPlaylist != null)
                return;
            } // if PLAYLIST_LOADED
            if ("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            { // if PLAYLIST_NOT_LOADED
                expandPlaylist();
                return;
            } // if PLAYLIST_NOT_LOADED
            if ("com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            { // if PLAYLIST_EXPANDED
                boolean bSyncAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                { // if (newPlaylist != null)
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    if (bSyncAudioService)
                    { // if (bSyncAudioService)
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } // if (bSyncAudioService)
                } // if (newPlaylist != null)
                hideRefreshItem();
                return;
            } // if PLAYLIST_EXPANDED
            if (!"com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev137436.app231334.Radio87619.PlaylistManager.broadcast.ERROR".equals(action))
            { // if ERROR
                String sStatus = intent.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                { // if (sStatus != null)
                    // valueOf throws IllegalArgumentException for a STATUS name that the enum does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    { // switch (status)
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        { // case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        } // case ERROR_EXPANDING:
                        default:
                            return;
                    } // switch (status)
                } // if (sStatus != null)
            } // if ERROR
        } // onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    { //AudioCacheServiceReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { //onReceive
        } // onReceive
    } // AudioCacheServiceReceiver

    /**
     * Reacts to playback broadcasts, but only while the service holds this playlist, so another
     * screen's playback leaves this bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    { //AudioServiceReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { //onReceive
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            { // if (!isPlayingThisPlaylist())
                return;
            } // if (!isPlayingThisPlaylist())
            if ("com.mivorio.dev137436.app231334.broadcast.STATE_CHANGED".equals(action))
            { // if STATE_CHANGED
                String state = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                { // switch (AudioService.PlaybackState.valueOf(state))
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // zeroes the progress before playback begins.
                    case Preparing:
                    { // case Preparing:
                        if (audioService != null)
                        { // if (audioService != null)
                            setTrackTitleText(audioService.getCurrentTitle());
                        } // if (audioService != null)
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        { // if (seekBar != null)
                            seekBar.setProgress(0);
                        } // if (seekBar != null)
                        setTimeCurrentText("0:00");
                        break;
                    } // case Preparing:
                    case Stopped:
                    { // case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        { // if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        } // if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        break;
                    } // case Stopped:
                    case Playing:
                    { // case Playing:
                        // Playing resyncs from the service, which restarts the one-second position
                        // loop, then shows pause and ends any blink.
                        updateUiFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    } // case Playing:
                    case Paused:
                    { // case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    } // case Paused:
                    default:
                        break;
                } // switch (AudioService.PlaybackState.valueOf(state))
                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                { // if (adapter != null)
                    adapter.notifyDataSetChanged();
                } // if (adapter != null)
                return;
            } // if STATE_CHANGED
            if ("com.mivorio.dev137436.app231334.broadcast.POSITION_CHANGED".equals(action))
            { // if POSITION_CHANGED
                if (seekBar != null)
                { // if (seekBar != null)
                    // The seek position goes to both the bar and the formatted time; without a bar
                    // only the text changes.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app231334.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormat.format(position));
                    return;
                } // if (seekBar != null)
                int position = intent.getIntExtra("com.mivorio.dev137436.app231334.extra.SEEK_POSITION", 0);
                setTimeCurrentText(TimeFormat.format(position));
                return;
            } // if POSITION_CHANGED
            if ("com.mivorio.dev137436.app231334.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            { // if NOW_PLAYING_TEXT_CHANGED
                String text = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped, and the title is not no_track, blanks the title instead, so a stale
                // title does not come back after a stop.
                if ((text == null) || (text.length() == 0))
                { // if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                } // if ((text == null) || (text.length() == 0))
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                { // ignore update during stop
                    text = "";
                } // ignore update during stop
                setTrackTitleText(text);
                return;
            } // if NOW_PLAYING_TEXT_CHANGED
            if (!"com.mivorio.dev137436.app231334.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev137436.app231334.broadcast.ERROR".equals(action))
            { // if ERROR
                // Service errors replace the title text with the message; a null message leaves
                // the title as it is.
                String errorText = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE");
                if (errorText != null)
                { // if (errorText != null)
                    setTrackTitleText(errorText);
                } // if (errorText != null)
            } // if ERROR
        } // onReceive

    } // AudioServiceReceiver

    /**
     * Brings the cache states of the playlist's items in line with the files
     * on storage and with what the audio service is playing.
     */
    final class CacheStatusTask extends AsyncTask
    { // inner class CacheStatusTask
        /**
         * Must be set before execute; doInBackground reads its playlist and services on the worker
         * thread.
         */
        Radio87619 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean bUpdated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            { // if ((activity.playlist != null) && (activity.audioCacheService != null))
                // A cached file counts as available only when Wi-Fi is connected and the file
                // exists.
                boolean isWifiConnected = ConnectivityChecker.isWifiConnected();
                boolean isMobileConnected = ConnectivityChecker.isMobileConnected();
                String trackFile = null;
                AudioItem currentItem;
                if (activity.audioService != null)
                { // if (activity.audioService != null)
                    // Items are compared against the service's current item only when it plays
                    // this playlist; otherwise AudioItem.empty() is the comparison item.
                    boolean bCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (bCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } // if (bCurrent)
                    else
                    {
                        currentItem = AudioItem.empty();
                    } // if (!bCurrent)

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel ends the scan between
                    // items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    { // for (int i = 0; i < count; i++)
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        { // if (item != null)
                            trackFile = item.url;
                            boolean bCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(trackFile))
                            { // if (activity.audioCacheService.hasItem(trackFile))
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackFile);
                                // A cached item marked downloaded loses that mark unless its file
                                // is available.
                                if (cacheItem.saved)
                                { // if (cacheItem.downloaded)
                                    if (!(isWifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    { // if file not available
                                        activity.audioCacheService.setSaved(trackFile, false);
                                        bUpdated = true;
                                    } // if file not available
                                } // if (cacheItem.downloaded)
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                { // if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    if (isWifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                    { // if file available
                                        activity.audioCacheService.setSaved(trackFile, true);
                                    } // if file available
                                    else
                                    { // if file not available
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    } // if file not available
                                    bUpdated = true;
                                } // if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When mobile data is connected, queued items that are
                                // downloadable and not live are handed to download.
                                if (isMobileConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                { // if (isMobileConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    { // if downloadable
                                        activity.audioCacheService.downloadFile(item.url);
                                    } // if downloadable
                                } // if (isMobileConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!bCurrent || !bCurrentTrack))
                                { // marked as playing but not playing
                                    activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    bUpdated = true;
                                } // marked as playing but not playing
                            } // if (activity.audioCacheService.hasItem(trackFile))

                            // The current track of this list mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (bCurrent && bCurrentTrack)
                            { // if (bCurrent && bCurrentTrack)
                                if (activity.audioService.isPlaying())
                                { // if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                    { // if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STREAMING);
                                    } // if (activity.audioService.isStreaming())
                                    else
                                    { // if (!activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PLAYING);
                                    } // if (!activity.audioService.isStreaming())
                                    bUpdated = true;
                                } // if (activity.audioService.isPlaying())
                                else if (activity.audioService.isPaused())
                                { // else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
                                    bUpdated = true;
                                } // else if (activity.audioService.isPaused())
                            } // if (bCurrent && bCurrentTrack)
                        } // if (item != null)
                    } // for (int i = 0; i < count; i++)
                } // if (activity.audioService != null)
                else
                { // if (activity.audioService == null)
                    // Without a service, only the downloaded marks are reconciled with the files;
                    // playing states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    { // for (int i = 0; i < count; i++)
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        { // if (item != null)
                            trackFile = item.url;
                            if (activity.audioCacheService.hasItem(trackFile))
                            { // if (activity.audioCacheService.hasItem(trackFile))
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackFile);
                                if (cacheItem.saved)
                                { // if (cacheItem.downloaded)
                                    if (isWifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                    { // if file available
                                        // An available file needs no change, and continue skips
                                        // marking the list as updated.
                                        continue;
                                    } // if file available
                                    activity.audioCacheService.setSaved(trackFile, false);
                                } // if (cacheItem.downloaded)
                                else
                                { // if (!cacheItem.downloaded)
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    { // if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    } // if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    if (isWifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                    { // if file available
                                        activity.audioCacheService.setSaved(trackFile, true);
                                    } // if file available
                                    else
                                    { // if file not available
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    } // if file not available
                                } // if (!cacheItem.downloaded)
                                bUpdated = true;
                            } // if (activity.audioCacheService.hasItem(trackFile))
                        } // if (item != null)
                    } // for (int i = 0; i < count; i++)
                } // if (activity.audioService == null)
            } // if ((activity.playlist != null) && (activity.audioCacheService != null))
            else if (activity.playlist != null)
            { // else if (activity.playlist != null)
                AudioCacheService service = activity.audioCacheService;
            } // else if (activity.playlist != null)

            // The flag goes to onPostExecute, which redraws the rows only when some state changed.
            return new Boolean(bUpdated);
        } // doInBackground(Object[] params)

        @Override
        protected final void onCancelled()
        {
        } // onCancelled

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean bUpdated = (Boolean)result;
            // A cancelled scan or one with no changes leaves the list as it is.
            if (!isCancelled() && bUpdated && (activity.recyclerView != null))
            { // if (!isCancelled() && bUpdated && (activity.recyclerView != null))
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                { // if (adapter != null)
                    adapter.notifyDataSetChanged();
                } // if (adapter != null)
            } // if (!isCancelled() && bUpdated && (activity.recyclerView != null))
        } // onPostExecute

    } // inner class CacheStatusTask

} // Radio87619
