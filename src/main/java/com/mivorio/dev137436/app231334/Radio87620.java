/*
 * Shows a radio station playlist in a list, plays it through a bound AudioService, and keeps
 * per-track cache state current through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays in onCreate or requested from Radio87620_PlaylistManager, which
 * replies with local broadcasts that PlaylistManagerReceiver turns into a new playlist, adapter
 * contents and service playlist. onStart binds both services and registers the three receivers,
 * and onStop saves, cancels, unbinds and unregisters them, so broadcasts and service calls only
 * reach a started activity. The playlist, audioService and cacheService fields are shared by
 * receivers, click handlers, dialogs and a background CacheSyncTask. Track info uses two managed
 * dialogs: id 3 shows progress while metadata is fetched, and id 2 shows the result from the
 * trackInfo fields.
 */
package com.mivorio.dev137436.app231334;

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
import android.support.v4.content.ContextCompat;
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

/**
 * Implements the adapter's row click and row menu callbacks plus the view click listener, so taps
 * on list rows, row context menus and the transport buttons all arrive at this one instance.
 */
public class Radio87620 extends MivorioActivity
		implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener, View.OnClickListener
{
	/**
	 * Used both to lay out the list and to read and restore the first visible row, which
	 * savePlaylistState and updatePlaylistAdapter store under the key listIndex.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static boolean retainDefault = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static ActivityChecker activityChecker =
			new ActivityChecker();
	/**
	 * Holds the last non -1 background colour from onToolbarSwatchReady, which is painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;
	private BackgroundTask metadataTask;
	/**
	 * Refresh item of the options menu. It stays null until onCreateOptionsMenu finds it and is
	 * set back to null when the refresh action is removed; the spinner methods only touch the menu
	 * through it.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set when the playlist
	 * is expandable and kept across recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and the receivers compare it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * True when a spinner start was asked for before the refresh item existed; onCreateOptionsMenu
	 * then starts the spinner and startRefreshSpinner clears the flag.
	 */
	private boolean progressPending;
	private boolean playlistExpandable;
	private Playlist playlist; // current playlist
	/**
	 * When true, track 0 is played once both a playlist and the service are present; it is cleared
	 * after any autoplay attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * The fields from here to trackInfoScrollY hold the content of track info dialog 2. They are
	 * written to the saved state, so onPrepareDialog can rebuild the dialog after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and a non-null value on restore counts as a fetch in progress.
	 */
	AudioItem gettingItem;
	/**
	 * Running metadata task. It is cancelled in onDestroy or when the progress dialog is
	 * cancelled, and set to null when a result or failure arrives.
	 */
	MetadataTask infoTask;
	/**
	 * Volatile because fetch callbacks may read it off the main thread. isNewBadUrl compares a
	 * live stream's URL with it, and a match skips the network fetch.
	 */
	volatile String lastBadPageUrl;
	/**
	 * The views below are looked up lazily on first use; onStop drops trackTitleView and seekBar
	 * so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingInstance;
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The empty body means the base class handler for leaving through Home is not called for this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A background of -1 leaves the controls colour untouched, while the foreground is always
	 * passed on; applyToolbarColors treats -1 as using the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityChecker.isReachable(this, "material");
	}

	// objects for implementing the audio service
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Local broadcasts only reach receivers in this app's own process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	/**
	 * Mirrors whether cacheConnection is bound; onStart stores bindService's return value in it,
	 * and onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, created in onCreateDialog. onSaveInstanceState reads its scroll
	 * offset and onPrepareDialog fills its fields.
	 */
	private View trackInfoView;
	/**
	 * Builds the controls and list, restores saved dialog and title state, and then either builds
	 * a fixed playlist from resources or asks the playlist manager for an expandable one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87620_activity_title);

		// The stub is inflated with the radio controls layout; NO_ID keeps the id declared inside
		// that layout on the inflated root instead of replacing it.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if still null and then wired to onClick, where its view id
		// selects the action.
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
		// set up the recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once and later used in share texts when no track text is
		// available.
		if (appNameResId == -1)
		{
			appNameResId = AppName.getResourceId(this);
		}
		boolean gettingInfo = false; // this may be true if a track info dialog
		// was open when the activity was killed
		if (savedInstanceState != null)
		{
			// gettingInfo becomes true when the info dialog was showing or an item was being
			// fetched. The keys read here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			gettingInfo = showingTrackInfo;
			lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
			gettingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingItem != null)
			{
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is painted straight away so the title does not flash empty
			// after recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack is a track index to play once the service connects; -1 means none.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading, expandability is decided from the track type
		// and file arrays; otherwise the broadcast of the running load will deliver the playlist.
		if (!Radio87620_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio87620_track_types,
					R.array.Radio87620_track_files);
			if (playlistExpandable)
			{
				// don't make a playlist yet, retrieve the expanded playlist
				// from the playlist manager service
				needRefreshAction = true;
				// An expandable playlist is not built here; it is requested from the playlist
				// manager instead. A saved copy up to one day old is accepted, but
				// when a track info dialog was open or being fetched the age limit is 0, so the
				// saved copy is never reused.
				loadPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS
						: 0L);
			}
			else
			{
				// Fixed playlist path: the playlist is built from the files, titles, descriptions
				// and types arrays, takes the stored shuffle mode, starts with repeat off, and
				// uses the class name as id before it is handed to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Radio87620/radio_playlist_231334_137436_87620";
				expander = expander.withResources(this, R.array.Radio87620_track_files,
						R.array.Radio87620_track_titles,
						R.array.Radio87620_track_descriptions,
						R.array.Radio87620_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				this.playlist = expander.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; after recreation the saved flags
			// are kept. The spinner may only be recorded as pending if the menu does not exist
			// yet.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio87620_track_types,
						R.array.Radio87620_track_files);
			}
			if (Radio87620_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		        .getDefaultDisplay();
		if (display != null)
		{
		    initialRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	private int initialRotation = -1;


	private int autoPlayTrack = -1;
	/**
	 * Actions broadcast by the audio service; the filter built in onStart must list every one of
	 * them for this receiver to get it.
	 */
	private static final String StateChanged_key =
			"com.mivorio.dev137436.app231334.broadcast.STATE_CHANGED";
	private static final String PositionChanged_key =
			"com.mivorio.dev137436.app231334.broadcast.POSITION_CHANGED";
	private static final String TrackChanged_key =
			"com.mivorio.dev137436.app231334.broadcast.TRACK_CHANGED";
	private static final String NowPlayingTextChanged_key =
			"com.mivorio.dev137436.app231334.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AudioServiceReceiverError_key =
			"com.mivorio.dev137436.app231334.broadcast.ERROR";
	/**
	 * Updates the controls from audio service broadcasts, but ignores all of them unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			// Enum valueOf throws if the state extra is missing or is not a PlaybackState constant
			// name.
			if (StateChanged_key.equals(action))
			{
				String stateName = intent
						.getStringExtra("com.mivorio.dev137436.app231334.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev137436.app231334.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// On stop the position and time go back to zero, the play button returns, blinking
				// stops with the time left visible, and the title is blanked unless it already
				// shows no_track.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// While paused the time text blinks, driven by blinkTimer.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// During preparation the pause button is shown in advance and the position is
				// reset, so the controls already look like playback has started.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				default:
					break;
				}
				// All rows are redrawn so each row's playing indicator follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (PositionChanged_key.equals(action))
			{
				// Both branches show the time; the seek bar moves only when it has already been
				// looked up.
				if (seekBar != null)
				{
					int position = intent
							.getIntExtra(
									"com.mivorio.dev137436.app231334.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				}
				else
				{
					int position = intent
							.getIntExtra(
									"com.mivorio.dev137436.app231334.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormat.format(position));
				}
			}
			else if (NowPlayingTextChanged_key.equals(action))
			{
				// An empty text becomes no_track. When the player is stopped and the title is not
				// no_track, the title is blanked instead, for example a stopped player sending
				// "Song" leaves the title empty.
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev137436.app231334.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (TrackChanged_key.equals(action))
			{
			}
			else if (AudioServiceReceiverError_key.equals(action))
			{
				// A missing message leaves the title as it was.
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
		}
	}
	/**
	 * Actions sent to and broadcast by the playlist manager service; the filter in onStart lists
	 * the five broadcast ones.
	 */
	private static final String ActionLoad_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.action.LOAD";
	private static final String ActionExpand_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.action.EXPAND";
	private static final String ActionSave_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.action.SAVE";
	private static final String PlaylistLoaded_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistNotLoaded_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistSaved_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistExpanded_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistReceiverError_key =
			"com.mivorio.dev137436.app231334.Radio87620.PlaylistManager.broadcast.ERROR";
	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces the
	 * current one, a failed load triggers an expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();
			if (PlaylistLoaded_key.equals(action))
			{
				// Worked out before the playlist is replaced, because isSamePlaylist has to
				// compare against the old playlist. It is also true when the service has no
				// playlist at all.
				boolean playlistWasPlaying = audioService != null && (
						audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// get the repeat mode and shuffle mode for
				// the soon-to-be-replaced playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// get the loaded playlist
				Playlist loadedPlaylist = Radio87620_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The new playlist always gets repeat OFF and the stored shuffle mode,
					// whatever the loaded file held.
					playlist = loadedPlaylist;
					// apply the repeat mode and shuffle mode to the
					// loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track is carried over first, then the list is
					// refreshed and the loaded playlist is written back to the working file.
					updatePlayerPlaylist(playlist);
					updatePlaylistAdapter();
					savePlaylist();
					if (playlistWasPlaying)
					{
						// tell the service we have a new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// update the UI
					refreshPlaybackUi();
					// A paused player restarts the blinking time text for the new playlist.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService
									.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if (PlaylistNotLoaded_key.equals(action))
			{
				// A failed load falls back to building the playlist again through the manager.
				expandPlaylist();
			}
			else if (PlaylistExpanded_key.equals(action))
			{
				// Same steps as a load except for saving, since the expand request already asked
				// the manager to save afterwards; the spinner stops even when no playlist came
				// back.
				boolean playlistWasPlaying = audioService != null && (
						audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// get the repeat mode and shuffle mode for
				// the soon-to-be-replaced playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// get the loaded playlist
				Playlist loadedPlaylist = Radio87620_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// apply the repeat mode and shuffle mode to the
					// loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlayerPlaylist(playlist);

					updatePlaylistAdapter();

					if (playlistWasPlaying)
					{
						// tell the service we have a new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if (PlaylistSaved_key.equals(action))
			{
			}
			else if (PlaylistReceiverError_key.equals(action))
			{
				// Of the error statuses only ERROR_EXPANDING changes the UI. valueOf throws on a
				// status name that is not a PlaylistStatus constant.
				String statusString = intent
						.getStringExtra("com.mivorio.dev137436.app231334.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private static final String ActionStart_key =
			"com.mivorio.dev137436.app231334.audio.action.START";
	/**
	 * When the audio service connects, this takes the service object from the binder, refreshes
	 * the controls and shares the playlist with the service; later steps check audioService for
	 * null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service)
		{
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService
							.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			// A service with no playlist or an empty one gets this playlist. If it already plays
			// the same playlist, the activity adopts the service's instance so both see one
			// current index and state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist
						.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// this is the main playlist being played
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending track index from the launching intent wins over autoPlayFirst, and
				// both are cleared after one attempt.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Connecting switches the cache service to the shared cache file, merges this activity's own
	 * cache file into it, and then starts a CacheSyncTask to reconcile records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service)
		{
			AudioBinder binder = (AudioBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchFile(
					"audio_cache.dat");
			cacheService.mergeAndDelete(
					"Radio87620_cache.dat");
			// The task is given the activity before execute, since doInBackground reads everything
			// through that field.
			cacheTask = new CacheSyncTask(); cacheTask.activity = Radio87620.this; cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			metadataTask = null;

		}
	};
	/**
	 * serviceBinding is set whenever bindService is called for the audio service and serviceBound
	 * once it connects; onStop unbinds only when serviceBinding is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission; -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	AudioService audioService;

	/**
	 * Stores the list position and playback state on every pause so updatePlaylistAdapter can
	 * scroll back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key here is read back in onCreate. The dialog scroll offset is captured only while
	 * dialog 2 is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingItem);
		}
		outState.putString("LastBad7Html", lastBadPageUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels any running info fetch and drops the fetch item, so nothing posts into the dialogs
	 * after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * Polls the service position once a second while it plays, rescheduling itself on the view it
	 * updates, and stops rescheduling once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar == null)
				{
					int position = audioService
							.getPosition();
					if (position != -1)
					{
						// setTimeText runs first and looks up timeCurrentView, which the
						// postDelayed call below relies on.
						setTimeText(
								TimeFormat.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService
							.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService
							.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(
								TimeFormat.format(position));
					}
					else
					{
						// -1 is handed to the seek bar, which ProgressBar keeps within its range,
						// so the bar shows 0.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService
							.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * One Toast is reused by showToast, so quick toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread.
	 */
	private Handler handler = new Handler();
	private boolean blinkVisible;
	/**
	 * Each tick flips the time text between visible and invisible; the timer is started while
	 * playback is paused and stopped on play, prepare and stop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView
						.setVisibility(blinkVisible
								? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Each flag gates both the matching context menu entry in onTrackMenu and its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareContextEnabled;
	private boolean shareActionEnabled;
	private int toolbarTextColor = -536870913;

	/**
	 * Binds the audio service unless it is bound or binding, binds the cache service, registers
	 * the three receivers and then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(ActionStart_key,
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev137436.app231334.extra.PLAYER_TYPE",
					3);
			// The start intent asks for player type 3, the same value this activity assigns to
			// audioService.playerType everywhere.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev137436.app231334.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					StateChanged_key);
			filter.addAction(NowPlayingTextChanged_key);
			filter.addAction(PositionChanged_key);
			filter.addAction(TrackChanged_key);
			filter.addAction(AudioServiceReceiverError_key);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					RingtoneSet_key);
			filter.addAction(SetRingtoneError_key);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					PlaylistLoaded_key);
			filter.addAction(PlaylistNotLoaded_key);
			filter.addAction(PlaylistSaved_key);
			filter.addAction(PlaylistExpanded_key);
			filter.addAction(PlaylistReceiverError_key);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
	 * both services and unregisters all receivers, in the reverse of onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio87620_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes the next lookup find them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * True only for a non-null URL that differs from lastBadPageUrl; for example, with
	 * lastBadPageUrl null and url "x" it returns true. It only compares and assigns nothing.
	 */
	private boolean isNewBadUrl(
			String url)
	{
		return url != null && !url.equals(lastBadPageUrl);
	}

	/**
	 * Dialog 2 shows fetched track info and dialog 3 is the progress shown while fetching. Both
	 * ways of closing dialog 2 clear showingTrackInfo so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(
					getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch, forgets the item and removes the
			// managed dialog so the next showDialog(3) builds a fresh one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						gettingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing on, the share item is forced into the action bar with its icon; with
		// sharing off it is removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when the playlist can be refreshed; a spinner requested
		// before the menu existed is started here.
		if (needRefreshAction)
		{
			// this item does not exist for all layouts
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,
				menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set handled are consumed here; the rest, including the shuffle items, go on to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Always answers with a toast and never scrolls.
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share :
			{
				// Share text comes from the service's current title and web URL; failing that,
				// from the playlist's current item; and if still empty, from the app name. For
				// example, title "Song" with a web URL gives listening_to("Song") followed by a
				// space and the URL.
				String nowPlaying = "";
				if (audioService != null && audioService
						.hasCurrentTrack())
				{
					String trackTitle = audioService
							.getCurrentTitle();
					if (trackTitle != null && trackTitle
							.length() > 0 && !trackTitle
									.equals(getString(
											R.string.no_track)))
					{
						nowPlaying = getString(
								R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService
							.getCurrentItem();
					if (currentItem != null && currentItem
							.hasWebUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem
								.url;
					}
				}
				else if (playlist != null && playlist
						.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist
							.getCurrentItem();
					nowPlaying = buildNowPlayingText(
							currentItem);
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(
							R.string.listening_to,
							AppName.getName(this,
									appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
				break;
			// Shuffle items change the mode but leave handled false, so the base class also
			// receives them.
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			case R.id.refresh :
				// The list position is saved before the playlist is rebuilt through the manager.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop :
				if (audioService != null)
				{
					startService(new Intent(audioService
							.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * For an expandable playlist, the manager status decides the action: EXPANDED expands again
	 * and SAVED reloads the working file if it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio87620_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// The service is given this playlist before the play intent, which carries the playlist's
		// current index or 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev137436.app231334.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.dev137436.app231334.extra.PLAYER_TYPE",
						3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// If the service is playing this playlist it moves to the previous track itself;
			// otherwise only the playlist cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Mirrors prev: the service advances when playing this playlist, otherwise the
			// playlist advances with reason MANUAL.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it starts
			// from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is present. The play intent hands the service this playlist and the index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(
				trackIndex)
				: null;

		if (item != null && audioService != null)
		{
			// give the service the new playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev137436.app231334.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// ensures that these always get updated
			trackTitleView = null;

			// Clearing trackTitleView lets refreshPlaybackUi write the title, since it only sets
			// one while that view is null. An unbound service is bound with the same intent and
			// refreshes on connect.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is kept even when the title view is missing, so the saved state still holds the
	 * text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	/**
	 * Lower-cases the prefix and appends a suffix: "Radio" becomes "radio_event".
	 */
	private static String getEventName()
	{
		String prefix = "Radio";
		prefix = prefix.toLowerCase();
		return prefix + "_event";
	}


	/**
	 * Working file name shared by the load, save and expand requests and by the download playlist
	 * reload intent.
	 */
	private static final String WORKING_PLAYLIST =
			"Radio87620_playlist.json";
	private static final String Radio87620Playlist_key =
			"Radio87620/radio_playlist_231334_137436_87620";
	/**
	 * maxAge is in milliseconds, with 0 given after an interrupted info dialog. The answer arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				ActionLoad_key, null, this,
				Radio87620_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME",
				WORKING_PLAYLIST);

		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Does nothing unless the service plays this playlist. Otherwise it sets the title only when
	 * the title view has not been looked up yet, shows the position, and starts progressUpdater
	 * after 1000 ms while playing.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Menu entries encode the track index as the item id and the action as the group id, as
	 * onTrackMenu builds them. Id -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
		// Only records the item and shows dialog 3; onPrepareDialog starts the actual fetch.
		case CONTEXT_MENU_TRACK_INFO_ID :
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.trackType.isLiveStream();
					gettingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Sound actions 1, 2 and 3 double as permission request codes. Without write-settings
		// permission the request is parked in the pending fields and the settings dialog is shown.
		case CONTEXT_MENU_RINGTONE_ID :
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, trackIndex);
				}
				else
				{
					showWriteSettingsDialog(
							1, trackIndex);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND_ID :
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, trackIndex);
				}
				else
				{
					showWriteSettingsDialog(
							2, trackIndex);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND_ID :
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, trackIndex);
				}
				else
				{
					showWriteSettingsDialog(
							3, trackIndex);
				}
				return true;
			}
			break;
		// The share text falls back to the app name when buildNowPlayingText yields nothing. A
		// missing item or playlist gives a toast, and the group still reports handled.
		case CONTEXT_MENU_SHARE_ID :
			if (shareContextEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String shareText = buildNowPlayingText(
								audioItem);
						if (shareText.length() == 0)
						{
							shareText = getString(
									R.string.listening_to,
									AppName.getName(this,
											appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								shareText);
					}
					else
					{
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 11 :
			// Downloads a downloadable, non-stream track and plays it when done: the play intent
			// carries the index, player type, playlist id, manager prefix, optional title and a
			// PendingIntent that reloads the working playlist.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream())
				{
					// download the track and start playing it when done
					int requestCode = NotificationIds.next();
					Playlist currentPlaylist = playlist;
					String name = audioItem.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev137436.app231334.audio.action.PLAY",
							null, this,
							AudioService.class);
					playIntent.putExtra(
							"com.mivorio.dev137436.app231334.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra(
							"com.mivorio.dev137436.app231334.extra.PLAYER_TYPE",
							3);
					if (currentPlaylist != null)
					{
						playIntent.putExtra(
								"com.mivorio.dev137436.app231334.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev137436.app231334.extra.PLAYLIST_MANAGER_PREFIX",
							Radio87620_PlaylistManager.getActionPrefix());
					if (name != null && !name.isEmpty())
					{
						playIntent.putExtra(
								"com.mivorio.dev137436.app231334.extra.TITLE",
								name);
					}
					Intent loadIntent = Radio87620_PlaylistManager.buildLoadIntent(this, WORKING_PLAYLIST);
					playIntent.putExtra(
							"com.mivorio.dev137436.app231334.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
					// Each PendingIntent gets a new request code from NotificationIds, so
					// downloads started for different tracks do not share or overwrite one
					// PendingIntent.
					PendingIntent autoplayIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (autoplayIntent == null)
					{
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service is called directly; without a binding the same
					// request goes out as a DOWNLOAD start intent with autoplay.
					if (cacheService != null)
					{
						cacheService.download(audioItem.url, false, true,
								autoplayIntent);
					}
					else
					{
						Intent intent = new Intent(
								"com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev137436.app231334.extra.FROM_URI",
								audioItem.url);
						intent.putExtra(
								"com.mivorio.dev137436.app231334.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case CONTEXT_MENU_CACHE_ID :
			// Same download path as above but without autoplay.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.url);
						return true;
					}
					Intent intent = new Intent(
							"com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev137436.app231334.extra.FROM_URI",
							audioItem.url);
					intent.putExtra(
							"com.mivorio.dev137436.app231334.extra.AUTOPLAY",
							false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13 :
			// Cancelling works only through a bound cache service.
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.url);
					return true;
				}
			}
			break;
		case 14 :
		case CONTEXT_MENU_PLAY_TRACK_ID :
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16 :
		case 17 :
			// Groups 16 and 17 pause or stop, and only when this row is the service's current
			// track of this playlist.
			if (audioService != null && playlist != null)
			{
				// true if the service is playing this track of this playlist
				boolean playingThisPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist.isCurrentIndex(
								trackIndex);
				if (playingThisPlaylist)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = groupId == 16
							? new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass())
							: new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		case 18 :
		{
			if (audioService != null && playlist != null)
			{
				// Resets the track's stored progress to 0. If the row is the service's current
				// track, the player is reset too; either way the list is redrawn when the adapter
				// exists.
				boolean refreshNeeded = false;
				// true if the service is playing this track of this playlist
				boolean playingThisPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist.isCurrentIndex(
								trackIndex);
				if (playingThisPlaylist)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPlayer();
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(
								trackIndex), 0);
					}
					refreshNeeded = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUrl(
							trackIndex), 0);
					refreshNeeded = true;
				}
				if (refreshNeeded)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case 19 :
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Deleting uses the bound service when present, otherwise a DELETE start
					// intent.
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.url);
						return true;
					}
					Intent intent = new Intent(
							"com.mivorio.dev137436.app231334.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev137436.app231334.extra.FROM_URI",
							audioItem.url);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Matched groups whose conditions fail fall through here and still report the item as
		// handled.
		return true;
	}
	/**
	 * These group ids share one switch with the literal groups 11, 13, 14 and 16 to 19, so all
	 * values must stay distinct.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int CONTEXT_MENU_PLAY_TRACK_ID = 15;
	private static final int CONTEXT_MENU_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_CACHE_ID = 12;

	/**
	 * Builds the row menu only for a valid index. Every entry uses the action as group and the
	 * track index as item id, which onContextItemSelected decodes; the ringtone entry also needs a
	 * phone.
	 */
	@Override
	public void onTrackMenu(ContextMenu menu,
			int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_ID, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_MENU_RINGTONE_ID, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM_SOUND_ID, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_ID, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds the title, then adds album, artist and year in parentheses with commas, then a web
	 * URL. For example, "Song", album "A" and year "1999" give "Song (A, 1999)". An empty title
	 * uses the URL alone. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			nowPlaying = audioItem.title;
			if (nowPlaying == null || nowPlaying.length() == 0)
			{
				if (audioItem.url != null && audioItem
						.url.length() > 0)
				{
					nowPlaying = audioItem.url;
				}
				else
				{
					nowPlaying = "";
				}
			}
			else
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist
						.length() > 0;
				boolean hasYear = year != null && year
						.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (audioItem.hasWebUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	/**
	 * For dialog 2 this fills each field from the trackInfo values; for dialog 3 it starts the
	 * metadata fetch for gettingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2 :
			// A dialog that is not meant to be showing, or whose view is gone, is left untouched.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView title = trackInfoView
					.findViewById(R.id.title_text);
			if (title != null)
			{
				title.setText(trackInfoTitle == null || trackInfoTitle
						.length() == 0
								? getString(
										R.string.track_has_no_title)
								: trackInfoTitle);
			}
			// Each section's heading, rule and text are shown only when the value is non-empty and
			// hidden otherwise; album, year, shoutcast and description below follow the same
			// pattern.
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView
					.findViewById(R.id.artist_line);
			TextView artistView = trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist
					.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView
					.findViewById(R.id.album_line);
			TextView albumView = trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum
					.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null)
				{
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView
					.findViewById(R.id.year_heading);
			View yearLine = trackInfoView
					.findViewById(R.id.year_line);
			TextView yearView = trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear
					.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null)
				{
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast
					.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionView = trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription
					.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null)
				{
					descriptionView
							.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The scroll is restored after layout through post; this happens only in the
					// description branch, so without a description the saved offset is not
					// applied.
					final ScrollView scroll = trackInfoView
							.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(new Runnable() {
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null)
				{
					descriptionView.setVisibility(View.GONE);
				}
			}
			break;
		case 3 :
			// Without an item, the progress dialog is removed through the handler so the removal
			// happens after this showDialog call returns.
			if (gettingItem != null)
			{
				final AudioItem audioItem = gettingItem;
				// A live stream whose URL is not the last bad one is queried through
				// ShoutcastInfoTask; a repeated bad URL shows the dialog at once with empty info.
				if (audioItem.trackType.isLiveStream())
				{
					if (isNewBadUrl(audioItem.url))
					{
						gettingItem = audioItem;
						BackgroundTaskListener<ShoutcastInfo> listener = new BackgroundTaskListener<ShoutcastInfo>() {
							@Override
							public void onResult(
									ShoutcastInfo result)
							{
								showTrackInfo(audioItem,
										result);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
								new Radio87621ShoutcastCallback(this, audioItem));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.url });
					}
					else
					{
						showTrackInfo(audioItem,
								ShoutcastInfo.empty());
					}
				}
				else
				{
					// Other tracks read tag metadata. The listener clears the task state and then,
					// on the UI thread, replaces the progress dialog with dialog 2 filled from the
					// result; a failure posts the error runnable.
					gettingItem = audioItem;
					BackgroundTaskListener<TrackMetadata> listener = new BackgroundTaskListener<TrackMetadata>() {
						@Override
						public void onResult(
								final TrackMetadata result)
						{
							infoTask = null;
							gettingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = result != null ? result.artist : "";
										trackInfoAlbum = result != null ? result.album : "";
										trackInfoYear = result != null ? result.year : "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewBadUrl(audioItem.url);
									}
								});
							}
						}
						@Override public void onFailure() { infoTask = null; gettingItem = null; if (handler != null) handler.post(new Radio87621TrackInfoError(Radio87620.this)); }
					};
					// Asset paths are prefixed with the playlist folder when it is set: folder
					// "radio" and url "a.mp3" open "radio/a.mp3". If opening fails, the dialog is
					// shown with empty info instead.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(
								listener);
						infoTask = assetTask;
						try
						{
							// this is a file in the assets
							String url = audioItem.url;
							String folderName = playlist != null ? playlist.folder : null;
							String path = folderName != null && !""
									.equals(folderName)
									? folderName + "/" + url
									: url;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							gettingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(audioItem,
												ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						UriInfoTask uriTask = new UriInfoTask(
								listener);
						infoTask = uriTask;
						uriTask.execute(new String[] { audioItem.url });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * The pause button is shown only while playing this playlist; in every other case the play
	 * button is.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean hidePlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (hidePlay)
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
			if (hidePlay)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * May be called off the main thread, so it clears the task state at once and posts the dialog
	 * changes. The identity check treats ShoutcastInfo.empty() as no data: the title stays plain
	 * and the shoutcast text stays empty.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final ShoutcastInfo result)
	{
		infoTask = null;
		gettingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String newline = System
							.getProperty("line.separator");
					String shoutcast = "";
					if (result != null && result != ShoutcastInfo.empty())
					{
						// A non-empty stream title goes under the track title after two line
						// separators; the status line reads online for any non-zero status.
						String streamTitle = result.getStreamTitle();
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = audioItem.title
									+ newline
									+ newline
									+ result.getStreamTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						shoutcast += getString(result.status
								!= 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(
								R.string.metadata_peak_listeners,
								result.peakListeners);
						shoutcast += newline;
						shoutcast += getString(
								R.string.metadata_max_listeners,
								result.maxListeners);
						shoutcast += newline;
						shoutcast += getString(
								R.string.metadata_bitrate,
								result.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(audioItem.url);
				}
			});
		}
	}

	// true if the cached file with the given name exists on disk
	private boolean cacheFileExists(String fileName)
	{
		// False for an unbound cache service, a null or empty name, or a path with no file.
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs in the background to bring cache records for every playlist item in line with the files
	 * and the player, and returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio87620 activity;
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			if (activity.playlist != null
					&& activity.cacheService != null)
			{
				// Connectivity is read once per run, so every item is judged against the same
				// network state.
				boolean isWifiConnected = ConnectivityChecker
						.isWifiConnected();
				boolean isMobileConnected = ConnectivityChecker
						.isMobileConnected();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService
									.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item for the isSameAs checks below.
					AudioItem currentItem = isPlayingThisPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist
								.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String url = audioItem.url;
						boolean isCurrentItem = audioItem
								.isSameAs(currentItem);
						if (activity.cacheService.hasItem(
								url))
						{
							// A DOWNLOADED record becomes saved if Wi-Fi is up and its file
							// exists, and is reset to NONE otherwise; both cases count as a
							// change.
							CacheItem record = activity.cacheService
									.getItem(url);
							// A saved record is unmarked when its file is gone or when Wi-Fi is not
							// connected.
							if (record.saved)
							{
								// does its file even exist?
								if (!(isWifiConnected && activity
										.cacheFileExists(record.fileName)))
								{
									activity.cacheService.setSaved(
											url, false);
									changed = true;
								}
							}
							else if (record.state == CacheItem.CacheState.DOWNLOADED)
							{
								// does its file even exist?
								if (isWifiConnected && activity
										.cacheFileExists(record.fileName))
								{
									activity.cacheService.setSaved(
											url, true);
								}
								else
								{
									activity.cacheService.setStatus(
											url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = record.state;
							// Queued downloads are started only on a mobile connection, and only
							// for downloadable non-stream items.
							if (isMobileConnected
									&& state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable()
										&& !audioItem.trackType.isLiveStream())
								{
									activity.cacheService.downloadFile(
											audioItem.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentItem))
							{
								// A record still marked playing or streaming is stopped unless it
								// is the player's current item of this playlist.
								activity.cacheService.setStatus(url,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item gets STREAMING or PLAYING while playing, or PAUSED
						// while paused; other player states leave it alone.
						if (isPlayingThisPlaylist && isCurrentItem)
						{
							// mark the current track with the player's state
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(
											url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(
											url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the saved and downloaded rules run; no
					// playback states are written.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist
								.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String url = audioItem.url;
						if (activity.cacheService.hasItem(
								url))
						{
							CacheItem record = activity.cacheService
									.getItem(url);
							if (record.saved)
							{
								// does its file even exist?
								if (!(isWifiConnected && activity
										.cacheFileExists(record.fileName)))
								{
									activity.cacheService.setSaved(
											url, false);
									changed = true;
								}
							}
							else if (record.state == CacheItem.CacheState.DOWNLOADED)
							{
								// does its file even exist?
								if (isWifiConnected && activity
										.cacheFileExists(record.fileName))
								{
									activity.cacheService.setSaved(
											url, true);
								}
								else
								{
									activity.cacheService.setStatus(
											url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && result.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returning from the write-settings screen resumes the parked sound request if permission is
	 * now granted, and clears it otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_ACTION:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode,
				data);
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be different
	 * objects, and stores its name under PLAYLIST_MODE, where getPlaylistMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		// may not be the player playlist
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The service, the playlist and the REPEAT_MODE preference are each updated when present; the
	 * toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Sends newPlaylist to the service. When the service holds another instance of the same
	 * playlist, the service's current track position is carried over first; a playlist that is not
	 * the same one makes this return without any change.
	 */
	private void updatePlayerPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureReady();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// position of track on service playlist
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// search by item, then by URL
							pos = newPlaylist.indexOf(item);
							if (pos == -1)
							{
								pos = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos))
					{
						newPlaylist.setCurrentIndex(pos);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the service starts, so the save
	 * request finds it there.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ActionSave_key,
				null, this, Radio87620_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME",
				WORKING_PLAYLIST);
		Radio87620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Parks the request, then either asks for storage permission (with a rationale first if
	 * needed) using requestCode, which onRequestPermissionsResult maps back to a sound type, or
	 * sets the sound directly and clears the pending fields.
	 */
	private void setSoundWithPermission(
			int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio87620.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		switch (requestCode)
		{
		case 1:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Codes 1 to 3 set the sound for pendingTrackIndex when the first result is granted; the
	 * pending fields are cleared afterwards in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * soundType holds a RingtoneManager type; getSoundTypeName throws for any other value.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		// The order of checks matters: no external storage, a live stream, or a ringtone on a
		// device without phone service each end with a toast; otherwise SetRingtoneService gets
		// the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) { // can't set streams as sounds
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
						R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private static final String RingtoneSet_key =
			"com.mivorio.dev137436.app231334.SetRingtoneService.RINGTONE_SET";
	private static final String SetRingtoneError_key =
			"com.mivorio.dev137436.app231334.SetRingtoneService.ERROR";
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();
			if (RingtoneSet_key.equals(action))
			{
			}
			else if (SetRingtoneError_key.equals(action))
			{
			}
		}
	}

	/**
	 * Stores a freshly built, empty-named playlist in the manager, sends the resource array ids
	 * with a save-after-expanding flag, and starts the spinner, which PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING stops.
	 */
	private void expandPlaylist()
	{
		// get the repeat mode and shuffle mode for
		// the soon-to-be-replaced playlist
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();

		Intent intent = new Intent(ActionExpand_key, null,
				getApplicationContext(), Radio87620_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = Radio87620Playlist_key;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// make the expanded playlist match the playlist
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.id = getClass().getName();
		Radio87620_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio87620_track_files);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio87620_track_titles);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87620_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87620_track_types);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.FILENAME",
				WORKING_PLAYLIST);
		intent.putExtra(
				"com.mivorio.dev137436.app231334.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
	 * stored listIndex and, once the service exists, attempts any pending autoplay.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist
							, R.layout.audio_list_row_radio87620));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex",
					0);
			// restore position in list
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			// && binds tighter than ||, so the track plays when the service is stopped, or when it
			// is paused on another playlist; a service playing anything is left alone.
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService
						.isPaused() && !playingThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService
						.isPaused() && !playingThisPlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Stores the position, playback state name and current index in this activity's own
	 * getPreferences file, which is separate from getPrefs.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible; it is stored as 0, so the restore scrolls
			// to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by the mode
	 * setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app231334.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private String getSoundTypeName(int soundType) {
		int id = R.string.ringtone;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_ACTION = 50;

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise progressPending is set
	 * and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * The stored mode wins; without one, the playlist's mode, then the service's, then SEQUENTIAL
	 * is used. A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parks the request and offers the system write-settings screen for this package;
	 * onActivityResult continues once the user returns.
	 */
	private void showWriteSettingsDialog(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app231334"));
						startActivityForResult(intent, WRITE_SETTINGS_ACTION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	private void setTimeText(final String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * -1 takes the text colour from the toolbar theme, when the theme attribute resolves.
	 * themeColor tints the play, pause and stop icons and the title and time text, while
	 * toolbarTextColor keeps the theme-resolved variant.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int base = ThemeUtils.getAttrResId(this,
					R.attr.toolbar_theme);
			if (base != 0)
			{
				themeColor = ThemeUtils.getDefaultTextColor(
						ThemeUtils.getStyledAttributes(this, base));
			}
		}
		else
		{
			themeColor = toolbarTextColor;
		}
		this.toolbarTextColor = themeColor;
		int base = ThemeUtils.getAttrResId(this,
				R.attr.toolbar_theme);
		if (base != 0)
		{
			// take into account what color the user specified for their theme
			this.toolbarTextColor = ThemeUtils.resolveTextColor(
					ThemeUtils.getStyledAttributes(this, base),
					themeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(
					themeColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(
					themeColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
}
