/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intents that use the ACTION_ constants. Each step writes a PlaylistStatus to shared preferences
 * through saveStatus, so other components can poll it with readStatus, isLoading or isSaving. Each
 * outcome also goes out as a local broadcast carrying the filename, the playlist id or the status.
 * A loaded or expanded playlist is held in the static currentPlaylist, which later expand and save
 * requests read. A cancel intent is acted on in onStartCommand, ahead of the queue, by setting a
 * flag and cancelling the running loader or expander.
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

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers. It is set after a successful load or expand
	 * and through setCurrentPlaylist, and expand and save requests read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread creates loader and expander, while onStartCommand and
	 * onDestroy may cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by load and expand after their work returns; this class
	 * never resets it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written by saveStatus, so broadcasts can report it in EXTRA_STATUS
	 * without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds a load request with a maximum age of 0, which makes loadPlaylist skip the staleness
	 * check; the one-day default applies only to load intents that leave the extra out.
	 */
	static Intent createLoadIntent(
			Context context,
			String playlistFilename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null after recording why: ERROR_LOADING, STALE or NOT_FOUND,
	 * while a cancel leaves the status unchanged for onHandleIntent to handle. On success it also
	 * records FRESH and hands the playlist to AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Do not use the playlist if its file is older
				// than the given maximum age.
				long nowDate = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A cancel is then reported by onHandleIntent, and a failure goes
				// out as NOT_LOADED with the ERROR_LOADING status.
				if (loader.isCancelled() || loader.isFailed()) {
					// The loader was cancelled or failed.
					if (loader.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAge 86,400,000 and a timestamp two days before nowDate, fileAge
				// is 172,800,000, so the result is STALE; a timestamp later than nowDate gives a
				// negative age and is STALE too.
				long fileAge = nowDate - loader.timestamp;
				// A maxAge of 0 or less turns the age check off.
				if (maxAge > 0) {
					if (fileAge < 0 || fileAge > maxAge) {
						// File age is more than maxAge.
						saveStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.createPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// Playlist does not exist.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that saveStatus wrote to the same preferences file, returning UNKNOWN when
	 * none has been stored yet. Being static, it lets callers outside the service check progress
	 * without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Get a string prefix.
	 * @return Prefix for actions and broadcasts.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other components replace the shared playlist that expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader, recording SAVING and then SAVED, and broadcasts
	 * the filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;

		if (playlist != null && (
				filename != null &&
				! "".equals(filename))) {
			saveStatus(PlaylistStatus.SAVING);
			// Storing it in loader lets onDestroy see it, and onDestroy leaves the loader running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					playlistSaved = true;
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction(
								BROADCAST_PLAYLIST_SAVED)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(
								EXTRA_FILENAME,
								filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (! playlistSaved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory copy first, then commits synchronously, so a readStatus call made
	 * after this returns, such as one by a receiver of the broadcast that follows, sees the new
	 * value.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Constructor of class.
	 */
	public Audio472452_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, which callers set just before calling.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(BROADCAST_ERROR)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(
					EXTRA_STATUS,
					status.name());

		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On teardown, a pending or running loader is cancelled unless the status is SAVING, so a
		// save in progress is left to finish. A pending or running expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			long maxAge;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so pollers see the request as in progress while
				// loadPlaylist runs.
				saveStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(
							filename,
							maxAge);
				} else {
					// The file name is not known.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any cancel source takes priority over the result, so a playlist loaded just
				// before a cancel is not published as currentPlaylist.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// Loading was cancelled.
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(
										BROADCAST_PLAYLIST_LOADED)
								.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The not-loaded broadcast carries the status that loadPlaylist left, such
						// as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell a missing or
						// old file from a read error.
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(
									EXTRA_STATUS,
									status.name())
							.putExtra(
									EXTRA_FILENAME,
									filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding starts from the current playlist, keeping its id, title and metadata
				// and adding tracks from string-array resources; with no current playlist the
				// request fails with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int typesResId;
				boolean savePlaylist;

				if (oldPlaylist == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Saving after expanding needs the extra set to true and a filename that is
					// not empty. A null filename still passes this check and is then rejected by
					// savePlaylist with ERROR_SAVING.
					savePlaylist =
						! "".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);

					if (cancelled) {
						// Expanding was cancelled.
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					} else {
						Resources resources;
						String[] files;
						String[] titles;
						String[] description;
						String[] types;

						if (oldPlaylist != null &&
								(resources = getResources()) != null) {
							// Build the playlist.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.title);
							if (expander != null) {
								// Build a playlist from the arrays
								// in the resources.
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								description = resources.getStringArray(
										descriptionsResId);
								types = resources.getStringArray(typesResId);
								// Copies the old playlist's descriptive fields, so the expanded
								// playlist keeps them alongside its new tracks.
								expander.description = oldPlaylist.description;
								expander.info = oldPlaylist.info;
								expander.author = oldPlaylist.author;
								expander.image = oldPlaylist.image;
								playlist = expander.addTracks(
										files,
										titles,
										description,
										types).build();
							}
						}
					}

					// A cancel made through the expander takes priority over a built playlist, so
					// the expanded result is dropped.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(
										BROADCAST_PLAYLIST_EXPANDED)
								.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after the expanded playlist has become
						// currentPlaylist and the expanded broadcast was sent. It records its own
						// SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel can
		// reach a loader or expander that the worker thread is still running. The cancel intent is
		// then queued as usual and does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop this service.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
			(long) 1000 * 60 * 60 * 24;
				// One day

	static final String BROADCAST_ERROR =
			Audio472452_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * PREFIX is a compile-time constant, so getPrefix() already returns it while these fields,
	 * declared above it, are initialised.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			Audio472452_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_LOADED =
			Audio472452_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Audio472452_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
			Audio472452_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
		static final String ACTION_CANCEL =
				Audio472452_PlaylistManager.getPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND =
			Audio472452_PlaylistManager.getPrefix() + "action.EXPAND";
	static final String ACTION_LOAD =
			Audio472452_PlaylistManager.getPrefix() + "action.LOAD";
	static final String ACTION_SAVE =
			Audio472452_PlaylistManager.getPrefix() + "action.SAVE";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILENAME =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";

	static final String EXTRA_FILES_RES_ID =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_MAX_AGE_MILLISECS =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
		Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";

	static final String EXTRA_TITLES_RES_ID =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			Audio472452_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String PREFIX =
		"com.example.justinbieberofflinealbums.Audio472452.PlaylistManager.";
	// Extras use a prefix without the class number.
	private static final String EXTRA_PREFIX =
		"com.example.justinbieberofflinealbums.PlaylistManager.";
	private static final String PREFS_NAME =
		"com.example.justinbieberofflinealbums.Audio472452.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
