/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles the
 * queued intents one at a time on a worker thread. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static getStatus, isLoading and related helpers
 * can report progress to other components without a service instance. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist and handed
 * to AudioService. EXPAND and SAVE work on that static playlist, so they need an earlier
 * successful LOAD or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, where it marks the running loader and builder as cancelled.
 */
package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104786_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; it is set after a successful LOAD or EXPAND
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent and checked later by LOAD and EXPAND handling in this instance.
	 */
	private volatile boolean cancelled;

	public Audio104786_PlaylistManager() {
		super("Audio104786_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is; an intent built
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.example.BatSounds.Audio104786.PlaylistManager.action.LOAD", null, context, Audio104786_PlaylistManager.class);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.BatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file's
	 * age fits maxAgeMillis; otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND.
	 * A cancelled loader leaves the status at LOADING for onHandleIntent to report. Example: a
	 * one-day limit and a file changed two days ago give STALE, and a lastModified in the future
	 * makes the age negative, which also gives STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus newStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
					final long age = now - loader.lastModified;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = new Playlist(loader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.state == Playlist.PlaylistLoader.State.FAILED) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance, and UNKNOWN
	 * when nothing has been saved yet; valueOf throws for a stored string that is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences("com.example.BatSounds.Audio104786.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.example.BatSounds.Audio104786.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Moves through SAVING to SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast, and that
	 * broadcast carries no playlist id because playlistId stays null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		String playlistId = null;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(newStatus);
		broadcastError(filename, playlistId);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		// commit writes synchronously, so a static getStatus call made right after this sees the
		// new value.
		final SharedPreferences prefs = getSharedPreferences("com.example.BatSounds.Audio104786.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the status field, so setStatus must run before this call, as
	 * it does in each caller.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any ContextWrapper can
	 * call them without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// When the service is destroyed in the middle of a load, the loader is marked cancelled
		// unless a save is running, and a builder that is still building or adding tracks is
		// cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.PlaylistLoader.State.LOADING || loader.state == Playlist.PlaylistLoader.State.PARSING)) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null
				&& (builder.state == Playlist.PlaylistBuilder.State.BUILDING || builder.state == Playlist.PlaylistBuilder.State.ADDING_TRACKS)) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/** {@inheritDoc} **/	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.example.BatSounds.Audio104786.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD sets LOADING first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME");
				// Without this extra, the file may be at most one day old.
				final long maxAgeMillis = intent.getLongExtra("com.example.BatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// This is checked after loading. A cancel request, a cancelled loader, or a
				// builder left cancelled by an earlier EXPAND turns the result into
				// CANCELLED_LOADING, even if a playlist was loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					if (playlist != null) {
						// currentPlaylist is set before the broadcast goes out, so receivers of
						// PLAYLIST_LOADED can read it through getCurrentPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel, for example STALE,
					// NOT_FOUND or ERROR_LOADING, and the status extra tells receivers which one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.example.BatSounds.Audio104786.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds the current playlist with tracks taken from four string-array
				// resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.example.BatSounds.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.BatSounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.BatSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.BatSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME");
					// A save after expanding needs both the SAVE_AFTER_EXPANDING flag and a
					// filename that is not empty.
					final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.example.BatSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that CANCEL or onDestroy can
							// cancel it while it is building.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry the playlist's attributes over to the expanded playlist
								builder.description = currentPlaylist.description;
								builder.info = currentPlaylist.info;
								builder.artwork = currentPlaylist.artwork;
								builder.metadata = currentPlaylist.metadata;
								playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder is reported as CANCELLED_EXPANDING, and nothing is
					// broadcast as expanded or saved.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						// On success AudioService is told first, then PLAYLIST_EXPANDED is
						// broadcast, and the expanded playlist replaces currentPlaylist before the
						// optional save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.BatSounds.Audio104786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.example.BatSounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.BatSounds.Audio104786.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes currentPlaylist; savePlaylist turns a null playlist or filename into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.BatSounds.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.BatSounds.Audio104786.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/** {@inheritDoc} **/	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy; super.onStartCommand still queues the CANCEL intent, and
		// onHandleIntent does nothing with it.
		if (intent != null)
		{
	    	final String action = intent.getAction();
	        if ("com.example.BatSounds.Audio104786.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
