package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously loading, expanding
 * and saving playlists.
 * 
 * Each instance is alive only as long as there are intent requests pending,
 * so the statuses are also kept in SharedPreferences.
 */
public class Audio471013_PlaylistManager extends IntentService
{
	/**
	 * The currently loaded playlist, or null if no playlist is loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The loader object for playlists to be loaded and saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander object for playlists to be expanded.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Cancellation flag, set when a cancel request is received.
	 */
	private volatile boolean cancelled;

	/**
	 * The data transmitter between this class and its clients.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * The latest status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio471013_PlaylistManager()
	{
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio471013_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check. The 86400000 ms default in onHandleIntent (24 ×
	 * 60 × 60 × 1000, one day) applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
		intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit
		intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the specified file and returns a playlist object.
	 * 
	 * @param filename  local file name of the saved playlist
	 * @param maxAge  maximum age for the content of the file, in milliseconds.
	 *                Use any non-positive number for "infinite".
	 *                
	 * @return the playlist, or null if error occurs or the file is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{	
		// Kept in a volatile field so a cancel in onStartCommand, or onDestroy, can stop it from
		// the main thread while it runs on the worker thread.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load returns null without setting a status, so the status stays as
				// the caller set it. A failed one is ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long timestamp = loader.timestamp;

				long delta = now - timestamp;

				// A timestamp in the future (negative delta) also counts as stale. Example: maxAge
				// 86400000 and a file saved 25 h ago give delta 90000000, so STALE.
				if (maxAge > 0 && (delta < 0 || delta > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// Notify AudioService that a valid playlist is loaded.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file gets its own status, separate from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The status is read from preferences because the service instance may already be gone.
		SharedPreferences prefs = cw.getSharedPreferences("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// The stored name must match a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Action and broadcast names start with this prefix; extra keys use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.";
	}

	/**
	 * Set the instance of the current playlist that can be used later by other activities.
	 * 
	 * @param playlist  the loaded playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist object to a file.
	 * 
	 * @param playlist  the playlist object to save
	 * @param filename  the name of the output file to be saved in internal storage
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input is reported as ERROR_SAVING with no playlist ID.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is stored before writing, so onDestroy leaves this save running.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the playlist loading, expanding or saving status and save it in SharedPreferences.
	 * 
	 * @param status  the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so getStatus from another component sees the new value as
		// soon as this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null)
			{
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Broadcasting an error when loading, expanding or saving the playlist.
	 * 
	 * @param filename  the downloaded/saved filename
	 * @param playlistId  the playlist ID
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers set the status before calling.
		intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist, or null if playlist hasn't been loaded
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param cw  the Context whose SharedPreferences is to be read   
	 * 
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param cw  the Context whose SharedPreferences is to be read   
	 * 
	 * @return true if the playlist is being loaded or expanded or both
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * @param cw  the Context whose SharedPreferences is to be read   
	 * 
	 * @return true if the playlist is being saved or expanded or both
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not stopped; only loading or saving that is not under SAVING is
		// flagged stopped.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if ("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename check, so isLoadingOrExpanding is true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked even when a playlist was returned. A cancelled run sends
			// CANCELLED_LOADING and no PLAYLIST_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				Intent intentPlaylistLoaded = new Intent();
				intentPlaylistLoaded.setAction("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	
				// The playlist is set before the broadcast so that receivers calling
				// getCurrentPlaylist get it.
				currentPlaylist = playlist;
				
				intentPlaylistLoaded.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
				intentPlaylistLoaded.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
			}
			else
			{
				Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				intentPlaylistNotLoaded.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.STATUS", status.name());
				intentPlaylistNotLoaded.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
			}
		}
		else if ("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			
			// Expanding needs a playlist that was loaded or set earlier. Without one the result is
			// ERROR_EXPANDING with no ID.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				String playlistId = currentPlaylist.id;
				
				// All four array resource IDs must be supplied, because 0 is not a valid resource
				// ID.
				int filesResId = intent.getIntExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty filename. A null filename passes this
				// check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the field so a cancel request can reach it while expand runs.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.image = currentPlaylist.image;
							expander.author = currentPlaylist.author;
							expander.year = currentPlaylist.year;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// Cancellation takes precedence over any result expand returned.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
			
					// Notify AudioService that a new, valid playlist is expanded.
					AudioService.onPlaylistExpanded(playlist);
		
					Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

					if (playlist != null)
					{
						Audio471013_PlaylistManager.currentPlaylist = playlist;
					
						intentPlaylistExpanded.putExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
					}

					if (saveAfterExpanding)
					{
						// Saving runs on the same worker thread after the broadcast. Its SAVING
						// and SAVED statuses replace EXPANDED.
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.examplemaker.justinbieberofflinealbums.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
		{
			// handled in onStartCommand
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives: sets the cancellation flag,
	 * stops the loader and the expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.examplemaker.justinbieberofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag is never cleared, so LOAD and EXPAND requests still queued on this
				// instance report cancelled.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
