/*
 * Shows a radio playlist, drives a bound playback service and a bound cache service, and mirrors
 * their state in the list, the controls and the dialogs. onStart binds both services and registers
 * local receivers for player state, ringtone results and playlist manager broadcasts; onStop saves
 * the playlist when it is expandable and undoes each binding and registration. The `playlist`
 * field is either built at once from array resources in onCreate or replaced later by
 * PlaylistManagerReceiver once the manager service loads or expands it. Each time the activity
 * adopts or replaces a playlist it hands it to the player service. Track info runs a background
 * metadata task under progress dialog 3, and its listener fills the trackInfo fields before
 * showing dialog 2. Ringtone actions pass through a write-settings step and then a storage
 * permission step, with pendingRequestCode and pendingPermissionTarget carrying the request
 * between callbacks.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Radio15833 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * featureChecker is static, so every instance of this activity shares one checker;
     * isParentReachable asks it about "material".
     */
    private static boolean enabled = true; private static MivorioActivity.ActivityChecker featureChecker = new MivorioActivity.ActivityChecker();
    /**
     * As an int, 0xFFFFFFFF equals -1, the marker onCreate tests before calling
     * AppName.getResourceId. The looked-up id is later passed to AppName.getName for the fallback
     * share text.
     */
    int appNameResId = 0xFFFFFFFF;
    private int toolbarColor;
    private int toolbarTint = 0xDFFFFFFF;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected, and dropped in onDestroy. Almost every use is
     * guarded by a null check, because broadcasts, clicks and menu actions can arrive before the
     * binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created each time the cache service connects. onStop cancels it, and the
     * task's loop checks isCancelled on each pass, so it stops early.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the content of dialog 2. curInfo or
     * MetadataListener fill them, onPrepareDialog reads them, and they are saved in
     * onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is running under dialog 3. onPrepareDialog(3) reads it to
     * choose the task, and onSaveInstanceState stores it under "GettingTrackInfo" so onCreate can
     * tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling dialog 3 and onDestroy both cancel it, and every
     * listener clears it before posting its result.
     */
    MetadataTask pendingTask;
    /**
     * Written by ShoutcastMetadataListener.onError and read by isNewBadUrl. Because the field is
     * volatile, a write from a task thread is visible to the main thread.
     */
    volatile String lastBadPageUrl;
    /**
     * Decides whether onCreate loads the playlist through the manager or builds it in place. It
     * also controls whether onStop saves the playlist and whether onRestart reloads or re-expands
     * it. The value is kept in the instance state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView consume it, and each clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry, or null when the menu is not built yet or has no
     * refresh entry. startProgressWhenReady remembers a refresh animation that was requested
     * before the menu existed, and needRefresh decides whether the entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private BackgroundTask playbackPoller;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification sound or alarm sound.
     * pendingPermissionTarget is the track index. Both hold the request while a permission dialog
     * or the system settings screen is open, and -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTarget = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The tint used for the play, pause and stop icons and for the title and time text.
     * applyToolbarTheme replaces it with the theme's text color or with the accent color.
     */
    private int themeTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the Runnables that
     * listeners post through it run on the main thread. That is the thread where dialogs and views
     * may be changed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is played once, when both the service and the playlist exist, and is then reset to -1 by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it syncs the buttons and the blinking time,
     * shares one playlist instance with the service, and performs any pending auto-play.
     * onServiceDisconnected only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is reached through the binder's serviceRef. The steps that
            // follow check audioService for null before they use it.
            audioService = (AudioService) ((AudioBinder) iBinder).serviceRef.get();
            serviceBound = true;
/* Show the correct play/pause buttons depending on current state */
            refreshPlaybackUi();
            // When reconnecting to a service that is paused on this playlist, the time label
            // starts blinking, matching the Paused handling in AudioServiceReceiver.
            if (audioService != null && Radio15833.this.isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a playlist that isSamePlaylist matches, the activity
            // switches to the service's instance and gives it to the adapter, so both sides change
            // one object. If the service holds no playlist or an empty one, the activity's
            // playlist is handed over instead. If the service holds a different non-empty
            // playlist, nothing is swapped.
            if (playlist != null && audioService != null) {
/* If we are already running playback for this playlist ensure that we use the same playlist instance */
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        /* Use the current playlist */
                        playlist = currentPlaylist;
                        // Each time the activity hands a playlist to the service it sets
                        // playerType to 3 and turns auto start off. The same 3 is sent as the
                        // PLAYER_TYPE extra in onStart and in the play intents.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit index from the launching intent wins over the generic request for
                // track 0. Both flags are cleared after use, so auto-play fires at most once per
                // binding.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
/* Attempt to start playing the first track, of course this may fail */
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connect selects the cache file, merges the
     * activity-named file into it, and then starts a CacheSyncTask that reconciles cache records
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio15833_cache.dat");
            // The task is a raw AsyncTask executed with no arguments, so it reaches the activity
            // through its activity field. That field must be set before execute().
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio15833.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playbackPoller = null;
        }
    };
    /**
     * Each tick toggles the time label: timeVisible names the state to apply next and is then
     * flipped. Paused starts the blinker; Preparing, Stopped and Playing stop it and force the
     * label visible so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms only while the service reports playing, so the updates end by themselves once
     * playback stops or pauses. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // With a seek bar, the repost goes through the seek bar's view queue; otherwise it
            // goes through currentTimeView, which setCurrentTimeText looks up just before.
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneFromPlaylist that refuses ringtones on devices with no phone radio.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the text for sharing one item. The title gets a parenthesised tail made of whichever
     * of artist, album and year are non-empty, then a space and the URL when the item has a web
     * URL. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An
     * empty title falls back to the bare URL, and a null item gives an empty name. The name is
     * always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                // The branches join the parts with ", " in the fixed order artist, album, year.
                // With only album "B" and year "2001" the tail is " (B, 2001)"; with only the year
                // it is " (2001)".
                if (includeArtist || includeAlbum || includeYear) {
                    title += " (";
                    if (includeArtist) {
                        title += artist;
                        if (includeAlbum) {
                            title += ", " + album;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeAlbum) {
                        title += album;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackName = title;
            } else {
                // For an untitled item the URL becomes the whole name, and the web URL step above
                // does not run for it.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackName = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String ringtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The second permission step of a ringtone request; the write-settings step has already
     * passed. Without storage permission it either shows a rationale dialog or asks the system
     * directly, and the answer arrives in onRequestPermissionsResult with the same request code.
     * With the permission it dispatches at once: 1 ringtone, 2 notification, 3 alarm.
     */
    private void startSetRingtoneRequest(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionTarget = index;
        // The pending fields are set before this check so that the dialog listeners and
        // onRequestPermissionsResult, which run later, still know the request code and track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        /* message= */ getString(R.string.file_save_permission_request),
                        /* onClick= */ new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the request code from the field rather than from the parameter.
                                ActivityCompat.requestPermissions(Radio15833.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // permission or settings result finds -1 and does nothing.
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                },
                        /* onCancel= */ new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTarget = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than 1–3 match no case, but they still clear the pending fields
            // below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Common end of the live stream info path, used for real results, failures and remembered bad
     * URLs alike. The pending fields are cleared at once, so cancelling the progress dialog
     * afterwards finds no task to cancel. The dialog work is posted to the main thread.
     */
    private void curInfo(final AudioItem currentItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // In order, the posted block removes dialog 3, fills the track info fields and shows
            // dialog 2. Removing rather than dismissing dialog 3 makes onCreateDialog build a
            // fresh one the next time it is needed.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String lineSeparator;
                    String shoutcastText;
                    removeDialog(3);
                    // ShoutcastInfo.empty() is the value passed on failure and for URLs already
                    // known to be bad. Comparing against it by identity treats it like null, so
                    // only the item title and description appear.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }
                        // Five lines joined with the platform line separator: online or offline
                        // depending on whether status is nonzero, current and unique listeners,
                        // peak listeners, max listeners and bitrate.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = currentItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so sections left over from an earlier
                    // file track are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(currentItem.url);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by button constant. Back or a
     * touch outside the dialog goes to onCancel, so all three exits are handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes 86400000 or 0, and
     * onRestart passes 86400000.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.LOAD", null, this, Radio15833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio15833_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio15833_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time and reusing it
     * afterwards. It then scrolls to the row saved by savePlaylistState and runs any auto-play
     * that is waiting for the playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio15833));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaylistState in onPause and on refresh, so the list
        // reopens at the first row that was fully visible.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: the service is paused on a different playlist, so playTrack runs; the
            // service is paused on this playlist, so nothing plays but autoPlayTrack is still
            // reset. The requested index is used at most once either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads as isStopped() || (isPaused() && !isSamePlaylist): a paused
                // service is taken over only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no generic auto-play pending there is nothing to do, and the clearing of
                // autoPlayPending below is skipped.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in a shared preferences file named after AudioActivity, while the list
     * position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app231334.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode, in order of precedence: the stored "PLAYLIST_MODE", then the current playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for text that names no ShuffleMode.
        // setPlaylistMode writes the value with name(), so values it stored always parse.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's own preferences. A position of RecyclerView.NO_POSITION, which happens when no row
     * is fully visible, is stored as 0 so that the restore scroll stays valid.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", position);
        // The playback state and the current index are written only when a playlist exists;
        // otherwise the keys keep their previous values.
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    /**
     * Starts a rebuild of the playlist by the manager service. An expander playlist carrying the
     * name, source, modes and id is passed through the manager's static setter, and the intent
     * names the four array resources and asks for a save after expanding. The refresh animation
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio15833_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio15833/radio_playlist_231334_137436_15833";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The built playlist reaches the service through
        // Radio15833_PlaylistManager.setCurrentPlaylist rather than the intent, so it has to be
        // set before startService.
        Playlist expanderPlaylist = playlistExpander.build();
        Radio15833_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILES_RES_ID", R.array.Radio15833_track_files);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio15833_track_titles);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio15833_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio15833_track_types);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio15833_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies one shuffle mode to the activity's playlist, to the service's playlist when one
     * exists, and to the stored setting. A null or empty feedback string suppresses the toast; the
     * options menu passes null, the shuffle button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null) {
            if (feedback.length() > 0) {
                showToast(feedback);
            }
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to the activity's playlist, and
     * to the "REPEAT_MODE" setting. Feedback works as in setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null) {
            if (feedback.length() > 0) {
                showToast(feedback);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title, the time and the
     * play/pause buttons from the service; with no current track the time shows "0:00". While
     * playing, progressRunnable is queued for one second later.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            int seekPosition;
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when trackTitleView is null. playTrack and onStop
                // clear that field, so a new track or a return from the background forces a fresh
                // title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Each call while playing queues another progressRunnable, and each queued copy
                // reposts itself while playback continues.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The menu may not exist yet, for example when onCreate starts an expansion. In that case the
     * request is kept in startProgressWhenReady, and onCreateOptionsMenu starts the animation once
     * refreshItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the current playlist to the JSON file through the manager service. The playlist
     * travels through the static setter, and the PLAYLIST_SAVED broadcast that follows is ignored
     * by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.action.SAVE", null, this, Radio15833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME", "Radio15833_playlist.json");
        Radio15833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Keeps the current track when the service already plays a matching playlist, then hands the playlist to the service */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.ensureReady();
                // When the service already holds this activity's own instance there is no index to
                // carry over, and only the playback state is copied. Otherwise the service's
                // playlist must match the new one, or the method returns without changing the
                // service.
                if (!savedPlaylist.isSameInstance(playlist)) {
                    if (!savedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is recovered in steps: the saved playlist's index is used
                    // if its item equals the service's current item; otherwise the new list is
                    // searched for the item, and then for its URL. Example: the service plays the
                    // item at old index 4, which the new list holds at index 5, so indexOf returns
                    // 5 and that index is set.
                    int index = savedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(savedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list rows show the
                // same playing or paused state as before the reload.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service gets the new playlist even when it held none. Only a mismatched playlist
            // returns early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static so that CacheSyncTask can call it with its activity reference from the background
     * thread. It is true only when the cache service is bound, the path is non-empty, and a file
     * exists at the location getFilePath resolves, so each call touches the file system.
     */
    static boolean isCachedFile(Radio15833 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored. A single Toast is reused, so quick toggles replace the
     * text on screen instead of queuing one toast per tap.
     */
    private void showToast(String messageText) {
        if (messageText == null) {
            return;
        }
        if (messageText.length() <= 0) {
            return;
        }
        // The toast is created with empty text because its text is set just below, on every call.
        if (toast == null) {
            toast = Toast.makeText(this, "" /* this is set later */, Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the no_track comparisons in
     * AudioServiceReceiver. The view is looked up lazily, because onStop clears trackTitleView.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index as current and starts it on the service. Nothing is sent when the adapter
     * has no item at that index or the service reference is missing. The play intent carries
     * TRACK_INDEX and goes through startService, so playback is not tied to this activity's
     * binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is set in onCreate before any path that reaches here, and the item is read
        // from the adapter rather than from the playlist.
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
/* Ensure playlist is set */
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // If the binding was lost, the service is bound again with the same intent and the
            // method returns. The UI is refreshed later, in onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with the activity's
     * playlist. Most UI updates and the broadcast receiver depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission,
     * which Settings.System.canWrite reports. Earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The first permission step of a ringtone request. After the user confirms, the system
     * write-settings screen for this package opens with request code 50. onActivityResult checks
     * again and continues with startSetRingtoneRequest using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionTarget = index;
        showConfirmDialog(
                /* message= */ getString(R.string.write_settings_permission_request),
                /* onClick= */ new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package URI makes the settings screen open on this app's own entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev137436.app231334"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPermissionTarget = -1;
                    break;
            }
        }
        },
                /* onCancel= */ new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTarget = -1;
            }
        }
        );
    }

    /**
     * The last step of a ringtone request. It checks, in order: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and a plain ringtone has
     * telephony. Each failure shows a long toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromPlaylist(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }
            if (selectedItem != null) {
                // Live streams have no file to copy, so they are refused for every type, naming
                // the requested type in the message.
                if (selectedItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed without telephony; only TYPE_RINGTONE
                // is refused there.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
/* Treat devices with a missing service as having telephony */
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Recolors the playback controls. An accent of -1 means none was found, so the tint comes from
     * the default text color of the toolbar_theme style, if that attribute resolves. toolbarTint
     * is then resolved separately from the same style, with themeTint as its fallback.
     */
    private void applyToolbarTheme(int accentColor) {
        int styleId;
        // If toolbar_theme does not resolve in this branch, themeTint keeps its previous value.
        if (accentColor == -1) {
            styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeTint = ThemeUtils.getDefaultTextColor(ThemeUtils.getStyledAttributes(this, styleId));
            }
        } else {
            themeTint = accentColor;
        }
        toolbarTint = themeTint;
        // themeTint is applied to the play, pause and stop icons with SRC_IN, which replaces each
        // icon's color while keeping its shape, and to the title and time text.
        styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarTint = ThemeUtils.resolveTextColor(ThemeUtils.getStyledAttributes(this, styleId), themeTint);
        }
        ImageView buttonView = findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTint);
        }
        buttonView = findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The bar color becomes the background of the controls strip unless it is -1.
     * applyToolbarTheme runs in either case so the icons and text follow the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int accentColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String eventText;
        eventText = "Radio";
        String eventName = eventText.toLowerCase();
        return eventName + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed over again before play, so tapping play also takes
                    // the service away from any other playlist it held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // Without a service holding this playlist, previous() and advance(MANUAL) change
                // only the highlighted row, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
            // getShuffleMode reports.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction is called twice on the same item; the second call also sets the share
        // icon.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
/* Ensure it always appears in the action bar */
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefresh is set in onCreate for expandable playlists and is restored from the
        // instance state.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

  @Override
  protected void onDestroy() {
      if (pendingTask != null) {
          pendingTask.cancel(true);
          pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text falls back in order: the service's current title (unless it is
                // the no_track text) plus the item's web URL; then formatNowPlaying of the
                // playlist's current item; then the app name. The text is sent as plain text
                // through ACTION_SEND.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent = null;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups 1–3 share one flow: if system settings can be written, the storage permission
        // step starts at once; otherwise the write-settings screen is requested first with the
        // same code and index.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneRequest(1, id);
                        return true;
                    }
                    requestWriteSettingsPermission(1, id);
                    return true;
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneRequest(2, id);
                        return true;
                    }
                    requestWriteSettingsPermission(2, id);
                    return true;
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneRequest(3, id);
                        return true;
                    }
                    requestWriteSettingsPermission(3, id);
                    return true;
                }
                return true;
            // Shares one track as text built by formatNowPlaying; the app-name fallback applies
            // only if that text is empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppName.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Stores the item and shows progress dialog 3. onPrepareDialog(3) then starts the
            // matching metadata task.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a downloadable, non-live item and then plays it. The play intent carries
            // the track index, player type, playlist id, manager prefix and title, and is wrapped
            // in a PendingIntent that the cache side fires once the download is done.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
/* Download and then start playback */
                        int requestCode = NotificationIds.next();
                        Playlist autoPlaylist = playlist;
                        String autoTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app231334.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_MANAGER_PREFIX", Radio15833_PlaylistManager.getPrefix());
                        if (autoTitle != null) {
                            if (!autoTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app231334.extra.TITLE", autoTitle);
                            }
                        }
                        // The play intent also carries a PendingIntent that starts the manager's
                        // load of the same JSON playlist file.
                        Intent loadIntent = Radio15833_PlaylistManager.createLoadIntent(this, "Radio15833_playlist.json");
                        PendingIntent loadRequestIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYLIST_LOAD_INTENT", loadRequestIntent);
                        PendingIntent playRequestIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playRequestIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service on its own.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playRequestIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT", playRequestIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Resets a track's saved progress to 0. If it is the current track in the service, the
            // player is also reset. The list is redrawn only when something was reset and the
            // adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
/* Reset player ready for next use */
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        cacheReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        cacheReset = true;
                    }
                    if (cacheReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev137436.app231334.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retaining = false;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio15833_activity_title);
    // The controls come from a ViewStub. If inflate returns null the stub is hidden, and the lazy
    // findViewById lookups for buttons then find nothing.
    ViewStub controlsContainer = findViewById(R.id.music_controls);
    if (controlsContainer != null) {
        controlsContainer.setLayoutResource(R.layout.radio_controls);
        // NO_ID leaves the inflated root with the id from its own layout.
        controlsContainer.setInflatedId(ViewStub.NO_ID);
        View inflated = controlsContainer.inflate();
        if (inflated == null) {
            controlsContainer.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
        playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
        stopButton = findViewById(R.id.stop);
    }
    if (stopButton != null) {
        stopButton.setOnClickListener(this);
    }
    boolean restoringTrackInfo;
    // The list has fixed size and a vertical LinearLayoutManager. layoutManager is kept so that
    // savePlaylistState and refreshPlaylistView can read and set the scroll position.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    autoPlayPending = false;
    // -1 means the app name resource id has not been looked up yet.
    if (appNameResId == -1) {
      appNameResId = AppName.getResourceId(this);
    }
    restoringTrackInfo = false;
    // A restored pendingItem means a fetch was running when the activity was destroyed. Like a
    // showing info dialog, it counts as restoring track info, which below forces a fresh playlist
    // load.
    if (state != null) {
        showingTrackInfo = state.getBoolean("ShowingTrackInfo");
        restoringTrackInfo = showingTrackInfo;
        lastBadPageUrl = state.getString("LastBad7Html");
        pendingItem = state.getParcelable("GettingTrackInfo");
        if (pendingItem != null) {
            restoringTrackInfo = true;
        }
        trackInfoTitle = state.getString("TrackInfoTitle");
        trackInfoAlbum = state.getString("TrackInfoAlbum");
        trackInfoArtist = state.getString("TrackInfoArtist");
        trackInfoYear = state.getString("TrackInfoYear");
        trackInfoShoutcast = state.getString("TrackInfoShoutcast");
        trackInfoDescription = state.getString("TrackInfoDescription");
        trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
        statusText = state.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }
        startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
        needRefresh = state.getBoolean("NeedRefreshAction");
        playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }
    // The "AutoPlayTrack" extra defaults to -1, meaning no auto-play.
    Intent intent = getIntent();
    if (intent != null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    // 86400000 ms is 24 hours, the default age passed to the load request.
    long maxAgeMillis = 86400000;
    // While the manager is already loading, no second load is started. On a fresh start only the
    // expandable flag is computed, and the refresh animation resumes if an expansion is under way.
    // The result still arrives through PlaylistManagerReceiver.
    if (Radio15833_PlaylistManager.isLoading(this)) {
      if (state == null) {
          int fileResId = R.array.Radio15833_track_files;
          int typeResId = R.array.Radio15833_track_types;
            playlistExpandable = Playlist.isExpandable(this, typeResId, fileResId);
            needRefresh = playlistExpandable;
      }
      if (Radio15833_PlaylistManager.isExpanding(this)) {
          startRefreshAnimation();
      }
    } else {
        // isExpandable checks the types and files arrays. An expandable playlist gets the refresh
        // action and an asynchronous load.
        int fileResId = R.array.Radio15833_track_files;
        int typeResId = R.array.Radio15833_track_types;
        playlistExpandable = Playlist.isExpandable(this, typeResId, fileResId);
        if (playlistExpandable) {
          needRefresh = true;
/* Reload immediately when track info is being shown or restored */
          if (showingTrackInfo || restoringTrackInfo) {
              maxAgeMillis = 0;
          }
          startPlaylistLoad(maxAgeMillis);
        } else {
            // A non-expandable playlist is built in place from the four array resources with the
            // stored shuffle mode and repeat OFF, and it is shown at once.
            Playlist.PlaylistExpander playlistExpander;
          playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.name = "Radio15833/radio_playlist_231334_137436_15833";
            playlistExpander = playlistExpander.withResources(this, fileResId, R.array.Radio15833_track_titles, R.array.Radio15833_track_descriptions, typeResId);
          playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
          playlistExpander.shuffleMode = getShuffleMode();
          playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
          playlistExpander.id = getClass().getName();
          playlist = playlistExpander.build();
          refreshPlaylistView();
        }
    }
    setVolumeControlStream (AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
      // Records the display rotation when the activity is created.
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
          rotation = display.getRotation();
      }
      applyToolbarTheme(-1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
          case 1:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setRingtoneFromPlaylist(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                  }
              }
              break;
          case 2:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setRingtoneFromPlaylist(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                  }
              }
              break;
          case 3:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setRingtoneFromPlaylist(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                  }
              }
              break;
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }
      pendingRequestCode = -1;
      pendingPermissionTarget = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
          case 50:
              if (canWriteSettings()) {
                  if (pendingRequestCode != -1) {
                      if (pendingPermissionTarget != -1) {
                          startSetRingtoneRequest(pendingRequestCode, pendingPermissionTarget);
                      }
                  }
              } else {
                  pendingRequestCode = -1;
                  pendingPermissionTarget = -1;
              }
              break;
      }
      super.onActivityResult(requestCode, resultCode, data);
  }

    /**
     * True only for a non-null URL that differs from the one recorded in lastBadPageUrl.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadPageUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        AlertDialog.Builder builder;
        switch (id) {
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancellation acts only while a task is still pending. If a listener has
                        // already cleared pendingTask, its own posted removeDialog closes the
                        // dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                // trackInfoView is replaced each time the dialog is created, and curInfo and
                // MetadataListener remove dialog 3 before they show dialog 2.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description repeat one pattern:
                    // heading, divider line and text are all visible with the value, or all GONE
                    // when the value is null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; before that, the ScrollView has no height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use the stream info task unless their URL is the remembered bad
                // one, in which case curInfo gets empty info and the dialog shows only the title
                // and description. Asset items read metadata from an asset file descriptor, and
                // other items go through UriInfoTask with the URL.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // pendingItem is set again here because the task's listener clears it when
                        // the task finishes.
                        if (isNewBadUrl(audioItem.url)) {
                            pendingItem = audioItem;
                            ShoutcastMetadataListener shoutcastListener = new ShoutcastMetadataListener(audioItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(audioItem.url);
                        } else {
                            curInfo(audioItem, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingItem = audioItem;
                    MetadataListener metadataListener = new MetadataListener(audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // With folder "tracks" and URL "a.mp3", the file opened is
                            // "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    UriInfoTask streamTask = new UriInfoTask(metadataListener);
                    pendingTask = streamTask;
                    streamTask.execute(audioItem.url);
                    break;
                }
                // A null pendingItem leaves nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio15833_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadPageUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // When the dialog is not showing, "TrackInfoScrollY" is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bind while the first connection is still pending;
        // onStop unbinds based on this flag.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app231334.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so it is true as soon as the bind request
        // is accepted, before onServiceConnected runs.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev137436.app231334.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app231334.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app231334.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio15833_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBound is cleared here by hand because onServiceDisconnected is called only when a
        // connection is lost, not on unbindService.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView and seekBar makes the next lookups find them again, and makes
        // refreshPlaybackUi rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the result of a file or asset metadata task. Success fills dialog 2 from the
     * metadata, failure shows a toast, and both remove the progress dialog on the main thread.
     */
    private class MetadataListener implements BackgroundTaskListener<TrackMetadata> {
        private AudioItem audioItem;

        MetadataListener(AudioItem item) {
            audioItem = item;
        }

        @Override
        public final void onResult(final TrackMetadata metadata) {
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // A non-empty title from the file's metadata wins over the playlist's
                        // title. Artist, album and year come only from the metadata, and the
                        // stream status section is cleared.
                        String title = metadata.title;
                        if (title != null && title.length() > 0) {
                            trackInfoTitle = title;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoArtist = metadata.artist;
                        trackInfoAlbum = metadata.album;
                        trackInfoYear = metadata.year;
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadUrl(audioItem.url);
                    }
                });
            }
        }

        @Override
        public final void onFailure() {
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio15833.this, R.string.track_info_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Receives stream status results. Success and failure both end in curInfo; failure passes
     * ShoutcastInfo.empty(), so the dialog still opens with the item's title and description.
     */
    private class ShoutcastMetadataListener implements BackgroundTaskListener<ShoutcastInfo> {
        private AudioItem audioItem;

        ShoutcastMetadataListener(AudioItem item) {
            audioItem = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            curInfo(audioItem, info);
        }

        @Override
        public final void onFailure() {
            curInfo(audioItem, ShoutcastInfo.empty());
        }

        @Override
        public final void onNoMetadata(boolean noMetadata) {
        }

        @Override
        public final void onError(String url, int code) {
            // A station whose status page gives no usable HTML is remembered, so isNewBadUrl
            // skips fetching it again.
            lastBadPageUrl = url;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app231334.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results. Loaded and expanded playlists replace the
         * activity's playlist, take the shuffle mode with repeat set to OFF, and are merged into
         * the service and shown. NOT_LOADED starts an expansion. An expansion error stops the
         * refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyPlaying = false;
                // alreadyPlaying is decided against the playlist the activity held before the
                // swap: true when the service holds no playlist or a matching one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
/* Take the pending playlist */
                Playlist loadedPlaylist = Radio15833_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
/* Use the playlist that has been loaded */
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: mergeServicePlaylist carries the service's current index
                    // over before the list is drawn, and the loaded result is saved back right
                    // after.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was idle or on the same playlist, it is given the new
                    // instance again, so both sides share one object.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && Radio15833.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            // With no saved playlist available, a new one is built through the manager service.
            if ("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
/* No saved playlist exists, so build one */
                expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED, except that the manager has already saved the
            // expanded playlist and the refresh animation stops here.
            if ("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio15833_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
/* Use the playlist that has been loaded */
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app231334.Radio15833.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING stops the animation, which otherwise keeps running after a
                // failed expansion.
                String resultString = intent.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS");
                if (resultString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(resultString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player broadcasts to the screen, but only while the service holds this playlist;
         * broadcasts about another playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app231334.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for other
                // text or for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's title, the pause button, a steady time label
                    // and a reset progress of 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up here if needed, so later POSITION_CHANGED
                    // broadcasts can move it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // refreshPlaybackUi queues the progress updates, and the blinking stops so the
                    // time label stays visible while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and makes the time label blink until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0, so a broadcast without it shows "0:00".
            // Without a seek bar, only the time text is updated.
            if ("com.mivorio.dev137436.app231334.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app231334.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                setCurrentTimeText(TimeFormat.format(intent.getIntExtra("com.mivorio.dev137436.app231334.extra.SEEK_POSITION", 0)));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text that arrives while the
            // service is stopped, and while the title is not already no_track, clears the title
            // instead. This matches the Stopped state handling.
            if ("com.mivorio.dev137436.app231334.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev137436.app231334.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Player error messages replace the track title; a missing message leaves the title
            // unchanged.
            if ("com.mivorio.dev137436.app231334.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Items
     * marked saved stay saved only on Wi-Fi with the file present. Downloaded items become saved
     * under the same condition, otherwise NONE. With the player bound, queued items start
     * downloading on mobile data, and play states are moved to the service's current item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio15833 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is read once, before the loop, so every item in this pass is judged
                // by the same network state.
                boolean isWifiConnected = ConnectivityChecker.isWifiConnected();
                boolean isMobileConnected = ConnectivityChecker.isMobileConnected();
                // With the player service bound, the loop also tracks which item is current and
                // how it is playing. Without it, the else branch below only reconciles saved and
                // downloaded items.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the comparison target when another playlist is
                    // playing, so no item matches as current.
                    AudioItem currentAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    anyChanges = false;
                    // isCancelled is checked on each pass, so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            // The cache record is fetched only after hasItem confirms the URL is
                            // known. Items with no record skip straight to the current item check
                            // below.
                            if (cacheItem.saved) {
                                if (!(isWifiConnected && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(itemUrl, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifiConnected && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only on a mobile connection, and only
                            // when they are downloadable and not live streams.
                            if (isMobileConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrentItem)) {
                                // A record left in PLAYING or STREAMING for an item that is no
                                // longer current, or whose playlist is not in the service, is set
                                // to STOPPED.
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused.
                        if (isServicePlaylist && isCurrentItem) {
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record unchanged.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(itemUrl, playerState);
                            anyChanges = true;
                        }
                    }
                } else {
                    // Without the player service, no play states are touched; only the saved and
                    // downloaded checks run.
                    int itemCount = activity.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            // A saved item that still qualifies is skipped without counting a
                            // change; otherwise it loses the saved mark.
                            if (cacheItem.saved) {
                                if (isWifiConnected && isCachedFile(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(itemUrl, false);
                            } else {
                                // Only downloaded items are reconsidered here; items in any other
                                // state are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifiConnected && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The Boolean from doInBackground is never null here, because every path returns a new
            // Boolean.
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
