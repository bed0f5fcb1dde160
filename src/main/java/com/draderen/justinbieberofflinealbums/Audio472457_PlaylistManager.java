/*
 * Runs playlist jobs one at a time on a worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving the current playlist,
 * with each outcome reported as a local broadcast. Every step records a PlaylistStatus both in the
 * instance field and in private SharedPreferences under "STATUS", so other components can poll
 * progress through the static readStatus helpers. The static currentPlaylist is shared with other
 * classes; loaded and expanded playlists replace it, and save writes whatever it holds.
 * Cancellation arrives through onStartCommand on the main thread while onHandleIntent is still
 * busy, which is why the shared job fields are volatile.
 */
package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Ends with a dot; the preferences file name is this prefix with that last character cut off.
     */
    private final static String KEY_PREFIX = "com.example.justinbieberofflinealbums.Audio472457.PlaylistManager.";

    // Intent extras use a prefix without the "Audio472457." part
    private final static String EXTRA_KEY_PREFIX = "com.example.justinbieberofflinealbums.PlaylistManager.";

	/**
	 * Actions and broadcast names use KEY_PREFIX while extras use EXTRA_KEY_PREFIX, so senders and
	 * receivers must use these constants rather than rebuilding the strings.
	 */
	public final static String
	        ACTION_LOAD   = KEY_PREFIX+"action.LOAD",
	        ACTION_EXPAND = KEY_PREFIX+"action.EXPAND",
	        ACTION_SAVE   = KEY_PREFIX+"action.SAVE",
	        ACTION_CANCEL = KEY_PREFIX+"action.CANCEL",

	        KEY_FILENAME   = EXTRA_KEY_PREFIX+"extra.FILENAME",
	        KEY_FILES_RES_ID = EXTRA_KEY_PREFIX+"extra.FILES_RES_ID",
	        KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX+"extra.TITLES_RES_ID",
	        KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID",
	        KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX+"extra.TRACK_TYPES_RES_ID",
	        KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING",
	        KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX+"extra.MAX_AGE_MILLISECS",
	        KEY_STATUS = EXTRA_KEY_PREFIX+"extra.STATUS",
	        KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX+"extra.PLAYLIST_ID",

	        BROADCAST_KEY_PREFIX = KEY_PREFIX+"broadcast.",
	        BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX+"PLAYLIST_LOADED",
	        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX+"PLAYLIST_NOT_LOADED",
	        BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX+"PLAYLIST_SAVED",
	        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX+"PLAYLIST_EXPANDED",
	        BROADCAST_ERROR = BROADCAST_KEY_PREFIX+"ERROR";

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled = false;


	// Methods called by other classes
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// A missing preferences entry leaves UNKNOWN; valueOf throws if the stored name is not a
		// current PlaylistStatus constant.
		SharedPreferences sp = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		loadIntent.putExtra(KEY_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a file of any age is accepted; without
		// this extra onHandleIntent would use its one-day default.
		loadIntent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	// Instance code
	public Audio472457_PlaylistManager() {

		super("Audio472457_PlaylistManager"); // needed for naming the thread this service runs on
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent would only reach it after the running
			// job ends. The intent is still passed to super, which queues it, and onHandleIntent
			// later ignores it since no branch matches its action.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
	    // Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(KEY_FILENAME);

				// Only load the saved playlist if it's no older than the specified number of milliseconds.
				// If zero or less then the age is not checked.
				long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename != null && !"".equals(filename))  {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over the status loadPlaylist set, even
					// if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result means STALE, NOT_FOUND or ERROR_LOADING; the not-loaded
					// broadcast carries that status name so receivers can tell these apart.
					if (playlist != null) broadcastPlaylist(playlist, BROADCAST_PLAYLIST_LOADED, filename);
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(KEY_STATUS, status.name());
						notLoadedIntent.putExtra(KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once and its id kept, so later error broadcasts report
				// the playlist this job started from.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String initialPlaylistId = initialPlaylist.id;

				// Missing extras fall back to 0, so callers must supply all four resource ids.
				final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING instead
				// of writing.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this point skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
				} else {
					if (initialPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Metadata is copied from the starting playlist so the expanded
								// one keeps its author, image, description and info.
								expander.author = initialPlaylist.author;
								expander.image = initialPlaylist.image;
								expander.description = initialPlaylist.description;
								expander.info = initialPlaylist.info;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// Checked before the result is used, so a build cancelled midway is neither
				// broadcast nor saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. broadcastPlaylist then makes it
					// current.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylist(expandedPlaylist, BROADCAST_PLAYLIST_EXPANDED, null);
					// Saving runs after the broadcast, so receivers see EXPANDED first; status
					// then moves on to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(KEY_FILENAME);
				// Saves whatever is current at this moment; a null playlist ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null when the open is cancelled or fails, the file is stale or missing, or reading
	 * throws. A cancelled open leaves the status at LOADING, a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so age is measured from when the load started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) return playlist;
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long lastModified = loader.timestamp;
				long age = currentTime - lastModified;
				// With a limit of 86,400,000 and a file modified 90,000,000 ms before the start,
				// age exceeds the limit and the file is STALE; a negative age (timestamp after the
				// start) is treated as stale too.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This loader wraps the playlist being written, which is what onDestroy leaves alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Local broadcast, for internal use only. Namespace the action.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		// Same preferences file readStatus uses; commit writes synchronously, so the new status is
		// readable once this returns.
		SharedPreferences sp = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	private void broadcastPlaylist(Playlist playlist, String action, String filename) {
		
		if (playlist == null) return;
		// Local broadcast, for internal use only. Namespace the action.
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every loaded or expanded broadcast also makes that playlist current, before receivers
		// are told.
		currentPlaylist = playlist;
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		intent.putExtra(KEY_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {

		// Local broadcast, for internal use only. Namespace the action.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus before broadcastError.
		intent.putExtra(KEY_STATUS, status.name());
		if (filename != null)
			intent.putExtra(KEY_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
