/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls, and lets the user set a track as ringtone, notification or alarm
 * sound, share it, or view its metadata. Playback runs in a bound AudioService: onStart binds it
 * and registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. When the service connects, the activity either adopts the service's matching
 * playlist instance or hands its own list to the service, then runs any pending auto-play. An
 * expandable playlist is loaded or expanded by a separate playlist manager service, whose
 * broadcasts replace the activity's playlist and resync it with the service. Shuffle and repeat
 * modes are persisted in shared preferences and read back whenever a mode is needed.
 */
package com.rennono.BatSounds;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * track-click and context-menu callback, which is why refreshAdapter passes this activity to the
 * adapter three times.
 */
public class Audio104786 extends AndromoActivity implements View.OnClickListener,
        AudioRecyclerViewAdapter.OnTrackClickListener, AudioRecyclerViewAdapter.OnTrackMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: 2 shows
     * the gathered metadata, 3 is the indeterminate progress dialog shown while it is being read.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls, taken from the toolbar swatch only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int 	toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in instance state and compared against the no_track placeholder before overwriting the
	 * title.
	 */
	private String 	statusText;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; every use is
     * guarded by a null check because it is null until the first connection.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background cache pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog; setTrackInfo or the file-metadata listener fills them,
	 * and they are saved and restored so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being read while the progress dialog is up; it is saved as a
	 * parcelable, and a restored non-null value makes onCreate treat the info dialog as open.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background metadata reader in flight; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri compared by isNewTrack; a live stream whose uri equals it skips the stream metadata read
	 * and shows an empty result instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * reset to false in onCreate and after each auto-play attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to expand the refresh action made before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusListener cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when not found; used for the
	 * share fallback title.
	 */
	int activityIndex = -1;
	/**
	 * Pending ringtone request as a code 1 to 3 plus the track index, -1 meaning none; they carry
	 * the request across the rationale dialog, the write-settings screen and the permission
	 * prompt, and they are saved in instance state.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast 					toast = null;
	/**
	 * Starting tint values; applyToolbarTheme always overwrites inactiveColor, and overwrites
	 * accentColor only when a swatch accent or a toolbar_theme attribute supplies one.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindRequested stops onStart from issuing a second bind while one is outstanding;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches, all true here; they decide which context menu entries are added and
	 * whether the share action is shown.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Used to post dialog work from metadata listeners onto the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; a value of 0 or more is
	 * played once the service and playlist are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService, used from onStart and playTrack; on connect it reconciles
	 * playlists and performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder only carries a reference to the service, and the cast result is
			// null-checked before use below.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so a fresh service with no playlist first
			// shows the no-track state.
			updateControls();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when isSameAs matches; a different
				// list is left alone. An empty or missing one receives the activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// use the service's instance of the same playlist
						playlist = servicePlaylist;
						// Every hand-over of a playlist to the service clears pendingTrackChange
						// and turns auto-resume off; playTrack and the context menu actions follow
						// the same pattern.
						audioService.pendingTrackChange = 0;
						audioService.setAutoResume(false);
						// Points the adapter at the same instance the service advances, so the
						// highlighted row follows the service's current index.
						AudioRecyclerViewAdapter adapter = (AudioRecyclerViewAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.pendingTrackChange = 0;
					audioService.setAutoResume(false);
				}
				// The intent's track wins over the generic pending flag, and both are cleared so
				// auto-play happens at most once; this only runs when a playlist already exists,
				// otherwise refreshAdapter performs it after the playlist arrives.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which setPlaylistMode and
			// setRepeatMode keep in step with the playlists.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it points the service at the shared cache file
	 * and merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			AudioCacheService cacheService = audioCacheService;
			// Ensures the cache service ends up on "audio_cache.dat". With a map open under
			// another non-empty name, that map is saved and its file deleted before switching with
			// false; with a map but no name the switch passes true; with no map it passes false.
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.switchCache("audio_cache.dat", true);
						}
						else {
							// save the open cache before switching to the shared cache file
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.deleteFile(cacheService.currentFileName);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				}
				else {
					cacheService.switchCache("audio_cache.dat", false);
				}
			}
			// The merge runs in AudioCacheLoader with MERGE_AND_DELETE set, and only when
			// AudioCacheService.isNotFound does not report the per-activity file and that file is
			// not already the open cache.
			AudioCacheService mergeService = audioCacheService;
			if ("Audio104786_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio104786_cache.dat")
					&& !"Audio104786_cache.dat".equals(mergeService.currentFileName)) {
				// merge this activity's own cache file into the shared cache
				Intent intent = new Intent(mergeService, AudioCacheLoader.class);
				intent.putExtra("com.example.BatSounds.extra.FILENAME", "Audio104786_cache.dat");
				intent.putExtra("com.example.BatSounds.extra.MERGE_AND_DELETE", true);
				mergeService.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops cacheObserver, since it belongs to the service instance that just went
			// away.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * startTitleBlink posts this task through the blinker's handler; each run flips the
	 * current-time label, producing the paused-state blink.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// Called by handler to make the current time blink
			if (currentTimeText != null) {
				if (titleBlinkOn)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label once per second while playing; it reposts itself only
	 * while isPlaying is true, so the chain ends once playback stops. updateControls starts a
	 * chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report; the label then shows
					// "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio104786_activity_title);

        // The music controls are inflated from a stub; if inflation yields no view, the stub is
        // hidden so no empty space remains.
        ViewStub musicControlsLayout = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsLayout != null) {
			// With View.NO_ID, the inflated view keeps the id set in its own layout.
			musicControlsLayout.setLayoutResource(R.layout.music_controls);
			musicControlsLayout.setInflatedId(View.NO_ID);
			View retainedView = musicControlsLayout.inflate();
			if (retainedView == null)
				musicControlsLayout.setVisibility(View.GONE);
        }

		// Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
		// need the click wiring, and every button routes to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler view, since it is used here and later without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches the package prefix plus each array entry against the full class name. If entry 2
		// is the class's simple name, the concatenation equals getClass().getName() and
		// activityIndex becomes 2; with no match it stays -1.
		if (activityIndex == -1) {
			// find this activity's position in the activity list
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < activityClasses.length; i++) {
				if (className.equals(prefix + activityClasses[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// True when either the info dialog or its progress dialog was open before recreation; it
		// chooses the accepted age of the saved playlist below.
		boolean isShowingTrackInfo;
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means the progress dialog was up, which also counts as
			// showing track info.
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				isShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Despite its name, "PendingPermissionType" holds the track index; onSaveInstanceState
			// writes the same key.
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionType", -1);
		}
		else {
			isShowingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to -1, meaning no track is requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the playlist manager is already loading, the playlist is not built or loaded again
		// here.
		if (!Audio104786_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When no info dialog is being restored, up to one day of saved playlist age is
				// accepted. Otherwise 0 is passed.
				long maxAgeMillisecs = (!showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
				// Only starts the manager; the playlist arrives later through PLAYLIST_LOADED, or
				// PLAYLIST_NOT_LOADED, which triggers an expansion.
				loadPlaylist(maxAgeMillisecs);
			} else {
				// A fixed playlist is built from four parallel resource arrays under the same id
				// that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio104786/playlist_0";
				builder.state = Playlist.PlaylistBuilder.State.RESOURCE_ARRAYS;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio104786_track_files),
							resources.getStringArray(R.array.Audio104786_track_titles),
							resources.getStringArray(R.array.Audio104786_track_descriptions),
							resources.getStringArray(R.array.Audio104786_track_types));

				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// The playlist field is still null here, so the modes come from the stored
				// preferences or their defaults.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// Creates the adapter now; audioService is not yet bound in onCreate, so the
				// auto-play branch is skipped until the service connects.
				refreshAdapter();
			}
		} else {
			// Playlist is loading or expanding, so don't replace it here
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress while the manager is still expanding.
			if (Audio104786_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

		// Rotation recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // -1 means no swatch yet, so the accent is taken from the toolbar_theme attribute if one
        // is set.
        applyToolbarTheme(-1);
	}

    /**
     * Builds the share text for a track. Title "Night" with album "A" and artist "B" gives "Night
     * (A, B)", and a web link appends a space and the uri. A missing title uses the uri alone, and
     * a null item gives an empty description; the listening_to format is applied in every case.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        String trackTitle;
        String albumTitle;
        String artistTitle;
        String dateString;
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                albumTitle = audioItem.album;
                artistTitle = audioItem.artist;
                dateString = audioItem.date;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistTitle != null && artistTitle.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);
                String metadataText = "";
                // The parenthesised part appears only when at least one of album, artist or date
                // is present, with ", " only between parts that are present.
                if (hasAlbum || hasArtist || hasDate) {
                    metadataText += " (";
                    if (hasAlbum)
                        metadataText += albumTitle;
                    if (hasArtist) {
                        if (hasAlbum)
                            metadataText += ", ";
                        metadataText += artistTitle;
                    }
                    if (hasDate) {
                        if (hasAlbum || hasArtist)
                            metadataText += ", ";
                        metadataText += dateString;
                    }
                    metadataText += ")";
                }
                trackDescription = trackTitle + metadataText;
                if (audioItem.hasWebLink()) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += audioItem.uri;
                }
            }
            else {
                String currentTrackUri = audioItem.uri;
                if (currentTrackUri != null && currentTrackUri.length() > 0)
                    trackDescription = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * ringtoneType here is the code 1 to 3 from the context menu, not a RingtoneManager type; it
	 * doubles as the permission request code so onRequestPermissionsResult can map the answer
	 * back. The pending fields are set first because the callbacks read them later.
	 */
	private void requestPermissionsFor(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once the user confirms
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio104786.this, new
										String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Cancel shares this listener with OK, so any other button clears the
							// pending request.
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// Permission has already been granted
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asynchronous; the manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and a saved playlist older than maxAgeMillisecs is expected to be refused, which leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.example.BatSounds.Audio104786.PlaylistManager.action.LOAD", null, this, Audio104786_PlaylistManager.class);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", "Audio104786_playlist.json");
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream. The result is compared by identity with
	 * PodcastResult.empty(), so only a separate result instance adds stream data. Title "Radio"
	 * with current song "Song" becomes "Radio", two line separators, then "Song"; status reads
	 * online when result.status is non-zero.
	 */
	private void setTrackInfo(AudioItem item, PodcastResult result) {
		String shoutcastInfo;
		if (result != null && result != PodcastResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = (result.getCurrentSong().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getCurrentSong() : item.title);

			String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));

			shoutcastInfo = status + lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams carry no artist, album or year, so those sections are hidden by onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending item first, so a state save does not bring back the progress
	 * dialog; the dialog swap itself is posted through handler.
	 */
	void showTrackInfo(final AudioItem item, final PodcastResult result) {
		metadataTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrack(item.uri);
				}
			});
		}
	}

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current drawable
     * and uses the accent; any other mode resets and tints inactive, then returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The activity and the service may hold different playlist instances, so both get the mode.
     * The service copies the activity's shuffle order when it has no items or the sizes match, so
     * both lists play in the same order; for example, a 5-entry order is copied to a 5-item
     * service list, while a 6-item list shuffles on its own.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String successMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistShuffled = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// copy shuffled list from playlist
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					playlistShuffled = true;
				}
				// if lists weren't the same length
				if (!playlistShuffled)
					servicePlaylist.shuffle();
			}
		}
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which loadShufflePref turns back into a mode with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }
    /**
     * ONE_TRACK gets its own icon; OFF and unknown modes use the inactive tint, the repeat modes
     * use the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Updates the service first, then the activity's playlist, the icon and the REPEAT_MODE
     * preference read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }
    /**
     * The same listener handles OK and Cancel, so it must switch on which; back or outside touches
     * go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create().show();
    }
    /**
     * The pause button shows only when playing and the service is on this playlist; otherwise play
     * shows, so exactly one of the two is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * False when the cache service is unbound or the name is null or empty; the name is resolved
     * inside the service's cache directory.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }
    /**
     * A null uri returns false, so a live stream with no uri gets an empty result instead of a
     * metadata read.
     */
    private boolean isNewTrack(String testUri) {
        // Return true unless uri matches last uri marked "bad"
        return (testUri != null && !testUri.equals(lastBadHtml));
    }
	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then continues with the storage permission step using the stored pending
	 * values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	/**
	 * Called when a loaded or expanded playlist replaces the activity's. If the current list
	 * differs from the service's and the service holds the same logical list, newPlaylist is
	 * pointed at the item the service is playing so the list highlights continued playback; a
	 * different logical list returns without touching the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureLoaded();
			Playlist current = playlist;
			boolean samePlaylist = true;
			// The field-by-field comparison is skipped when both references are the same instance.
			if (current != servicePlaylist) {
				// field-by-field comparison of the two playlists
				if (current != null) {
					if (!ValueComparer.areEqual(servicePlaylist.title, current.title)
							|| !ValueComparer.areEqual(servicePlaylist.id, current.id)
							|| !ValueComparer.areEqual(servicePlaylist.sourceType, current.sourceType)
							|| !ValueComparer.areEqual(servicePlaylist.folder, current.folder)
							|| !ValueComparer.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ValueComparer.areEqual(servicePlaylist.activityClassName, current.activityClassName)
							|| !ValueComparer.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							|| !ValueComparer.areEqual(servicePlaylist.updateMode, current.updateMode)
							|| !ValueComparer.areEqual(servicePlaylist.items, current.items)
							|| !ValueComparer.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
						samePlaylist = false;
					}
				}
				else {
					samePlaylist = false;
				}
			}
			if (!samePlaylist) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				int newTrack = servicePlaylist.getCurrentIndex();
				// The service's own index is kept only if it still points at the service's current
				// item; otherwise the item is looked up in newPlaylist, first by equality and then
				// by uri ignoring case.
				if (newTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
					// Find the service's current item in the new playlist, first by item, then by uri
					AudioItem audioItem = audioService.getCurrentItem();
					newTrack = -1;
					if (audioItem != null) {
						if (newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (audioItem.equals(newPlaylist.items.get(i))) {
									newTrack = i;
									break;
								}
							}
						}
						if (newTrack == -1) {
							String filename = audioItem.uri;
							if (newPlaylist.items != null && filename != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									// For example, a playing uri "a.mp3" matches an item whose uri
									// is "A.MP3", giving that item's index.
									if (filename.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										newTrack = i;
										break;
									}
								}
							}
						}
					}
				}
				// When nothing matched, newTrack stays -1 and newPlaylist keeps its own current
				// index.
				if (newPlaylist.isValidIndex(newTrack))
					newPlaylist.setCurrentIndex(newTrack);
			}
			// Carries the service's playback state into the new list.
			newPlaylist.playerState = audioService.getState();
		}
		// Set playlist and clear pending track change
		audioService.setPlaylist(newPlaylist);
		audioService.pendingTrackChange = 0;
	}
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void applyToolbarTheme(int swatchAccentColor) {
		// called from onCreate() and onToolbarSwatchReady()
		if (swatchAccentColor == -1) {
			// get style attribute if set
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchAccentColor =  ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = swatchAccentColor;
			}
		}
		else
			accentColor = swatchAccentColor;

		// set initial accent and inactive color for shuffle and repeat
		inactiveColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}

		// These locals shadow the button fields; tinting needs only a fresh lookup.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
    /**
     * Runs a chain of checks, each of which shows a toast and returns: storage mounted, playlist
     * present, valid index, not a live stream, and a phone for ringtones. The item, folder and
     * RingtoneManager type are then handed to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.BatSounds.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.BatSounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.example.BatSounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    /**
     * Looks the view up lazily and caches it; onStop does not clear this reference.
     */
    private void setTotalTime(String totalText) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalText);
    }
    /**
     * The index is set on the playlist before the adapter is asked for the item. Without both an
     * item and the service nothing is played, so only the index changes.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioRecyclerViewAdapter adapter = (AudioRecyclerViewAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		if (item != null && audioService != null) {
			// Give audio service the current playlist
			audioService.setPlaylist(playlist);
			audioService.pendingTrackChange = 0;
			audioService.setAutoResume(false);
			Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			iPlay.putExtra("com.example.BatSounds.extra.TRACK_INDEX", trackIndex);
			startService(iPlay);
			// Clearing titleText makes updateControls treat the title as stale and refresh it from
			// the service's now-playing text.
			titleText = null;
			// After a disconnect, audioService can still be set while serviceBound is false, so
			// the connection is requested again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(iPlay, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
        }
    }
	/**
	 * The parameter shadows the field, so the field is always reached through this.
	 */
	private void setCurrentTime(String currentTimeText) {
		if (this.currentTimeText == null)
			this.currentTimeText = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeText != null)
			this.currentTimeText.setText(currentTimeText);
	}
	/**
	 * Gives "audio_event", the lowercase type name plus a suffix.
	 */
	private static String broadcastEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Takes RingtoneManager types, not the 1 to 3 request codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleText == null)
			titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setText(trackTitle);
		}
	}
	/**
	 * Registers an empty builder playlist with the manager as the current one, then sends the four
	 * resource array ids so the manager builds and saves the tracks. The refresh progress stays up
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.BatSounds.Audio104786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104786_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio104786/playlist_0";

		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio104786_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104786_track_files);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104786_track_titles);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104786_track_descriptions);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104786_track_types);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", "Audio104786_playlist.json");
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The adapter is created once, then only given the new playlist. Auto-play starts only if the
	 * service is stopped, or paused on a different list, because && binds tighter than ||. A
	 * service paused on this same list is not restarted, though autoPlayTrack is still cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioRecyclerViewAdapter(this, this, this, playlist));
		}
		else {
			AudioRecyclerViewAdapter adapter = (AudioRecyclerViewAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// With no requested track and no pending auto-play, it returns before
				// autoPlayPending is touched.
				if (!autoPlayPending)
					return;
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
    /**
     * Shuffle and repeat live under one fixed preferences name, unlike the scroll position, which
     * uses this activity's own getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.BatSounds.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The fallback chain runs only when getPrefs returns null; otherwise the stored mode, or OFF
     * by default, is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * valueOf throws if the stored string is not a constant name of the enum.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }
    /**
     * Scrolls back to the first fully visible row recorded by saveScrollState, or to row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    /**
     * -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
     * 0. The player state and current track are saved alongside it when a playlist exists.
     */
    private void saveScrollState() {
        if (layoutManager == null)
            return;
        // Save list scroll position
        int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (newIndex == -1)
            newIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", newIndex);
                if (playlist != null) {
                    // Save playback state and current item index
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * Finds the seek bar lazily because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * The central check for whether service events and controls apply here; false when either the
     * service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
	/**
	 * Before API 23 no runtime grant exists for system settings, so writing is assumed possible.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * The running flag stops a second post while blinking; the first toggle comes after one
     * interval.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			// refreshMenuItem not created yet, invoke showRefreshAction() from onCreateOptionsMenu()
			startProgressWhenReady = true;
	}
	/**
	 * Clears the pending request even when the menu item does not exist yet.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	/**
	 * Finds the seek bar again on each call because onStop clears it. When the service is not on
	 * this playlist, the controls reset to the no-track state and the blink stops; otherwise
	 * duration, position and title come from the service.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when none is shown or it is the placeholder, so text
			// already set from broadcasts, such as an error message, is kept.
			if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
            // Update progress bar
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
			int duration = audioService.getDuration();
			String totalDurationText;
			// A duration of -1 shows "0:00".
			if (duration != -1)
				totalDurationText = TimeFormat.format(duration);
			else
				totalDurationText = "0:00";
            setTotalTime(totalDurationText);

			// Set and update progress bar according to current media position
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying)
				seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
		// A fresh listener replaces the old one on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the service seeks only when it plays this list, but the
				// label follows the drag whenever the service exists.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// no action needed
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// no action needed
			}
		});

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}
	/**
	 * The playlist is handed over through a static setter before the intent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.BatSounds.Audio104786.PlaylistManager.action.SAVE", null, this, Audio104786_PlaylistManager.class);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", "Audio104786_playlist.json");
		Audio104786_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * Leaves the current time visible; skipped while the label has not been found yet.
	 */
	private void hideTitleBlink() {
		if (titleBlinker != null && currentTimeText != null) {
			titleBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		broadcastEvent();
		getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio104786_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestPermissionsFor(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else {
				// permission was denied
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.pendingTrackChange = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.example.BatSounds.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				service.putExtra("com.example.BatSounds.extra.PLAYER_TYPE", 0);
                startService(service);
                broadcastEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
            // then back to OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        Intent service;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
					if (canWriteSettings())
						requestPermissionsFor(1, position);
					else
						requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
					if (canWriteSettings())
						requestPermissionsFor(2, position);
					else
						requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
					if (canWriteSettings())
						requestPermissionsFor(3, position);
					else
						requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                    if (shareEnabled) {
                        // Share
                        String text;
                        Intent iShare = null;
                        if (playlist == null)
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        else {
                            audioItem = playlist.getItem(position);
                            if (audioItem == null)
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            else {
                                // The text starts from describeTrack, and an empty result falls
                                // back to the activity's title.
                                text = describeTrack(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
                                iShare = new Intent(Intent.ACTION_SEND);
                                iShare.setType("text/plain");
                                iShare.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        }
                        if (iShare != null)
                            startActivity(iShare);
                    }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PendingIntent that starts playback of this row on the audio service after
            // the download, carrying the playlist id and a second PendingIntent that reloads the
            // saved playlist. Each takes its own request code from RequestCodes.next(), so the
            // system keeps them as separate pending intents.
            case 11:
                // Save for offline listening
                if (playlist == null)
                    break;

                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    int flags = 0;
                    Playlist curPlaylist = playlist;
                    String podcastTitle = audioItem.title;

                    // Create the PendingIntent the audio cache service will fire upon
                    // successful download (start playing downloaded podcast)
                    int requestCode = RequestCodes.next();
                    service = new Intent("com.example.BatSounds.audio.action.PLAY", null, this, AudioService.class);
                    service.putExtra("com.example.BatSounds.extra.TRACK_INDEX", position);
                    service.putExtra("com.example.BatSounds.extra.PLAYER_TYPE", 0);
                    if (curPlaylist != null) {
                        service.putExtra("com.example.BatSounds.extra.PLAYLIST_ID", curPlaylist.id);
                    }
                    service.putExtra("com.example.BatSounds.extra.PLAYLIST_MANAGER_PREFIX", Audio104786_PlaylistManager.getActionPrefix());

                    if (podcastTitle != null && !podcastTitle.isEmpty()) {
                        service.putExtra("com.example.BatSounds.extra.TITLE", podcastTitle);
                    }
                    Intent playlistIntent = Audio104786_PlaylistManager.createLoadIntent(this, "Audio104786_playlist.json");
                    service.putExtra("com.example.BatSounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags));
                    PendingIntent podcastPendingIntent = PendingIntent.getService(this, requestCode, service, flags);
                    if (podcastPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    } else {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, podcastPendingIntent);
                        }
                        else {
                            service = new Intent("com.example.BatSounds.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.example.BatSounds.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.example.BatSounds.extra.AUTOPLAY", true);
                            service.putExtra("com.example.BatSounds.extra.AUTOPLAY_INTENT",
                                    podcastPendingIntent);
                            startService(service);
                        }
                        broadcastEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as saving, but with autoplay off and no PendingIntent.
            case 12:
                // Download for offline listening only
                if (playlist == null)
                    break;

                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService == null) {
                        service = new Intent("com.example.BatSounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.example.BatSounds.extra.FROM_URI", audioItem.uri);
                        service.putExtra("com.example.BatSounds.extra.AUTOPLAY", false);
                        startService(service);
                    } else {
                        audioCacheService.downloadItem(audioItem.uri);
                    }
                }
                break;
            // Needs a bound cache service, and cancels only queued or downloading items by sending
            // CANCEL to FileDownloader with the uri, a timestamp and the open cache file name.
            case 13:
                // Cancel download
                if (playlist == null || audioCacheService == null)
                    break;

                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String uri = audioItem.uri;
                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheState state = audioCacheService.cacheMap.getState(uri);
                        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                            service = new Intent("com.example.BatSounds.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            service.putExtra("com.example.BatSounds.extra.FROM_URI", uri);
                            service.putExtra("com.example.BatSounds.extra.TIMESTAMP", System.currentTimeMillis());
                            service.putExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                            audioCacheService.startService(service);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Listen to podcast
                playTrack(position);
                broadcastEvent();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the service's current track in this playlist; any other
            // row does nothing.
            case 16:
                // Play/pause
                boolean isSameTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSameTrack = ( playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) );
                }
                if (audioService != null && isSameTrack) {
                    audioService.pendingTrackChange = 0;
                    audioService.setAutoResume(false);
                    service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case 17:
                // Stop playback
                isSameTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSameTrack = ( playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) );
                }
                if (audioService != null && isSameTrack) {
                    audioService.pendingTrackChange = 0;
                    audioService.setAutoResume(false);
                    service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            // The service must be bound even for rows that are not playing. The current track is
            // first rewound to 0, then its cached file is deleted, and the rows redraw to clear
            // their icons.
            case 18:
                // Delete saved/downloaded file
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSameTrack = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) );
                    if (isSameTrack) {
                        audioService.pendingTrackChange = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(playlist.getUri(position));
                        needNotify = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.deleteItem(playlist.getUri(position));
                        needNotify = true;
                    }
                    if (needNotify) {
                        // Update adapter so it can clear icons
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the item's cache entry, through the bound service or a DELETE intent.
            case 19:
                // Dequeue download
                if (playlist == null)
                    break;

                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        service = new Intent("com.example.BatSounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.example.BatSounds.extra.FROM_URI", audioItem.uri);
                        startService(service);
                    } else {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when its action did nothing.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the reader and calls removeDialog so the next showDialog builds
                // a new instance; with no task running, the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Get the share menu item
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
        else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                   Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                broadcastEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // track title is set
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        // track URL is set
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describe track that's current or selected in the playlist
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(iShare);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
        }
		return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Set the values to be displayed in each control
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descrHeading = trackInfoView.findViewById(R.id.description_heading);
			View descrLine = trackInfoView.findViewById(R.id.description_line);
			TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descrHeading != null)
                    descrHeading.setVisibility(View.VISIBLE);
				if (descrLine != null)
					descrLine.setVisibility(View.VISIBLE);
                if (descrText != null) {
                    descrText.setText(trackInfoDescription);
                    descrText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// have to do this when view has rendered
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
            }
            else {
                if (descrHeading != null)
                    descrHeading.setVisibility(View.GONE);
				if (descrLine != null)
					descrLine.setVisibility(View.GONE);
                if (descrText != null)
                    descrText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingAudioItem;
			// With no pending item the error toast is posted and no reader starts.
			if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
							Toast.makeText(Audio104786.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams read stream metadata unless the uri matches lastBadHtml, in which case
            // an empty result is shown at once.
            if (item.trackType.isLiveStream()) {
                // Live stream
				if (isNewTrack(item.uri)) {
					pendingAudioItem = item;
					StreamMetadataTask.IcyMetadataReadListener listener = new StreamMetadataTask.IcyMetadataReadListener() {
						@Override
						public void onIcyMetadataRead(PodcastResult result) {
							showTrackInfo(item, result);
						}
					};
					StreamMetadataTask streamMetadataReadTask = new StreamMetadataTask(listener);
					metadataTask = streamMetadataReadTask;
					streamMetadataReadTask.execute(item.uri);
				}
				else
					showTrackInfo(item, PodcastResult.empty());
            }
            else {
                // Non-live audio file
				pendingAudioItem = item;
                AssetMetadataTask.AudioFileReadListener listener = new AssetMetadataTask.AudioFileReadListener() {
					@Override
					public void onAudioFileRead(String title, String artist, String album, String year) {
						metadataTask = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
                // Assets are opened from the playlist folder: folder "sounds" with uri "bat.mp3"
                // opens "sounds/bat.mp3", and an empty folder opens "bat.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
                    try {
                        String assetFile = item.uri;
						String folder = (playlist != null ? playlist.folder : "");
                        String assetPath = "";
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/";
                        String path = assetPath + assetFile;
                        AssetFileDescriptor afd = getAssets().openFd(path);
						assetTask.execute(afd);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
						metadataTask = null;
						pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
									pendingAudioItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio104786.this, "Bad asset file", Toast.LENGTH_LONG).show();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null && playlist != null)
                                        adapter.notifyItemChanged(playlist.getCurrentIndex());
                                }
                            });
                        }
                    }
                }
                else {
                    // Not an asset
                    FileMetadataTask fileMetadataReadTask = new FileMetadataTask(listener);
					metadataTask = fileMetadataReadTask;
					fileMetadataReadTask.execute(item.uri);
                }
			}
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            // Set the checkbox to current shuffle mode
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu item matching the current mode.
				int checkedShuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(checkedShuffleId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
        }
        // repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(checkedRepeatId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1 to 3 are the ones requestPermissionsFor passes. The track position comes
	 * from pendingPermissionTrack, so that field must still be set when the result arrives.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// When the user cancels the prompt, the result arrays are empty, so the length check
		// prevents a wrong index.
		switch (requestCode) {
			// If request is cancelled, the result arrays are empty
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// let superclass handle other cases
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
			PlaylistStatus playlistStatus = Audio104786_PlaylistManager.getStatus(this);
			// An expanded list is expanded again. A saved one is reloaded if at most one day old.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionType", pendingPermissionTrack);
	}
	@Override
	public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            Intent iPlay = new Intent("com.example.BatSounds.audio.action.START", null, this, AudioService.class);
            iPlay.putExtra("com.example.BatSounds.extra.PLAYER_TYPE", 0);
            bindService(iPlay, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.BatSounds.broadcast.STATE_CHANGED");
			filter.addAction("com.example.BatSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.BatSounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.BatSounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.BatSounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.BatSounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.BatSounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateControls();
    }
	@Override
	public void onStop() {
        super.onStop();
		if (playlistExpandable && !Audio104786_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
			serviceBindRequested = false;
        }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleText = null;
		seekBar = null;

		hideRefreshAction();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchAccentColor);
		updateModeIndicators();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (!"com.example.BatSounds.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
				"com.example.BatSounds.SetRingtoneService.ERROR".equals(broadcastAction);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist, reapply
	 * the stored modes and sync with the service; NOT_LOADED starts an expansion; an ERROR
	 * carrying ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if ("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
				// Rebuild playlist from the loaded one and display it
				boolean isAudioServicePlaylist = true;
				// Whether the service was on the old list is judged before the replacement. A null
				// service gives false, which also guards the later call, while a service with no
				// playlist counts as true and receives the new one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					isAudioServicePlaylist = false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio104786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Sync the new list with the one the audio service is using
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// A loaded playlist is written back so the saved copy includes the modes just
					// applied.
					savePlaylist();
					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrackChange = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			}
			else if ("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
				// Expand playlist
				expandPlaylist();
			}
			else if ("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
				// Rebuild playlist from the expanded one and display it
				boolean isAudioServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					isAudioServicePlaylist = false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio104786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Sync the new list with the one the audio service is using
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrackChange = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
				// nothing to do
			}
			else if ("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
				String playlistManagerStatusString = intent.getStringExtra("com.example.BatSounds.PlaylistManager.extra.STATUS");
				if (playlistManagerStatusString != null) {
					// valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusString);
					switch (playlistManagerStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback from
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.example.BatSounds.broadcast.STATE_CHANGED".equals(broadcastAction)) {
				String state = intent.getStringExtra("com.example.BatSounds.extra.STATE");
				AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(state);
				// Preparing and Playing show pause and stop the blink, Stopped resets progress and
				// shows play, Paused shows play and starts the blink; every state change then
				// redraws the rows.
				switch (newPlaybackState) {
					case Preparing:
						// Clear current time and seekbar
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
                        hideTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
                        hideTitleBlink();
                        // Stopping blanks the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
                        hideTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else if ("com.example.BatSounds.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
				if (seekBar != null) {
					// A broadcast without a position moves to 0.
					int position = intent.getIntExtra("com.example.BatSounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.example.BatSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
				String text = intent.getStringExtra("com.example.BatSounds.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped, new text is replaced by an
				// empty title unless the placeholder is showing.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.example.BatSounds.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
				// nothing to do
			}
			else if ("com.example.BatSounds.broadcast.ERROR".equals(broadcastAction)) {
				// An error message replaces the track title until later text arrives.
				String errorMessage = intent.getStringExtra("com.example.BatSounds.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles cache states with the files on storage and, when the service is bound, with what
	 * is playing. The activity field must be set before execute, since it is used without a check,
	 * and the result tells onPostExecute whether to redraw.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio104786 activity;

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// return true if list should be redrawn
			boolean retVal = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean mounted;
				String extStorageState = Environment.getExternalStorageState();
				// Read-only storage also counts as mounted, because the pass only checks whether
				// files exist.
				if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
					mounted = true;
				else
					mounted = false;
				boolean interfaceIsConnected = ConnectivityCheck.isConnected();
				if (activity.audioService != null) {
					// Player is running; get current track so cache states can follow playback
					boolean isPlaylistAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem effectiveCurrentItem;
					// When the service is on another list, an empty item is used so no row matches
					// the current track.
					if (isPlaylistAudioService)
						effectiveCurrentItem = activity.audioService.getCurrentItem();
					else
						effectiveCurrentItem = AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every item so a cancel from onStop ends the loop early.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						// Rows are matched by normalized uri ignoring case, so differing spellings
						// of the same address still count as the current track.
						boolean effectiveCurrentItemIsInRow = (effectiveCurrentItem != null &&
								item.uri != null &&
								effectiveCurrentItem.uri != null &&
								AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(effectiveCurrentItem.uri)));

						if (activity.audioCacheService.isItemStored(uri)) {
							// check if the downloads list still has this item
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A downloaded item whose file is gone is marked not completed. An
							// item in state DOWNLOADED without the flag becomes completed if the
							// file exists, or NONE if it does not, and this branch always asks for
							// a redraw.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (mounted && activity.cacheFileExists(cacheItem.fileName))
									fileExists = true;
								if (!fileExists) {
									activity.audioCacheService.setItemCompleted(uri, false);
									retVal = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;

								if (mounted && activity.cacheFileExists(cacheItem.fileName))
									fileExists = true;

								if (fileExists)
									activity.audioCacheService.setItemCompleted(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								retVal = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume only while a network interface is connected,
							// and never for live streams.
							if (interfaceIsConnected && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream())
									activity.audioCacheService.downloadItem(item.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaylistAudioService || !effectiveCurrentItemIsInRow) {
									// audio is not playing for this item
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									retVal = true;
								}
							}
						}

						// The current row's state is set from the service: streaming, playing or
						// paused; any other service state leaves it unchanged.
						if (isPlaylistAudioService && effectiveCurrentItemIsInRow) {
							CacheItem.CacheState cacheState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							if (cacheState != null) {
								activity.audioCacheService.setItemState(uri, cacheState);
								retVal = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						if (activity.audioCacheService.isItemStored(uri)) {
							// check if the downloads list still has this item
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (mounted && activity.cacheFileExists(cacheItem.fileName))
									fileExists = true;
								if (!fileExists) {
									activity.audioCacheService.setItemCompleted(uri, false);
									retVal = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;

								if (mounted && activity.cacheFileExists(cacheItem.fileName))
									fileExists = true;

								if (fileExists)
									activity.audioCacheService.setItemCompleted(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								retVal = true;
							}
						}
					}
				}
			}

			return retVal;
		}
		@Override
		protected void onPostExecute(Boolean requestedUpdate) {
			if (!isCancelled() && requestedUpdate && activity.recyclerView != null) {
				// Update adapter so it can set/clear downloaded indicators
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

}
