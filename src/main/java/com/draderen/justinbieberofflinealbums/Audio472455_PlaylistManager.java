/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources through Playlist.PlaylistExpander. SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in the volatile field and in SharedPreferences, so the static
 * helpers can report progress without a service instance. Results go out as local broadcasts, and
 * a loaded or expanded playlist is kept in the static currentPlaylist. CANCEL is acted on in
 * onStartCommand, so it can flag the loader and expander while onHandleIntent is still busy.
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

public class Audio472455_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * intent read it, so setStatus must run before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand read it outside the worker
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE act on whatever it holds when
	 * their intent is handled.
	 */
	private static Playlist currentPlaylist;
	
	public Audio472455_PlaylistManager()
	{
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a playlist from the given file, without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking
		// the extra falls back to one day (86400000 ms).
		Intent loadIntent = new Intent("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.LOAD", null, context,
									   Audio472455_PlaylistManager.class);
		loadIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return loadIntent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a loader that is still busy, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && null != loader &&
			(loader.isPending() || loader.isRunning()))
		{
			// During SAVING the loader field holds the save loader, which is left running; setting
			// the state is how a load is cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// An expander that is pending or running is cancelled whatever the status is.
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
			return;
		
		final String action = intent.getAction();
		
		if ("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.LOAD".equals(action))
		{
			// Set the saved status to loading.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
														  86400000);
			
			// Check if a filename is given.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null
				// unless a playlist was created.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancelled before or while loading, broadcast an error.
				if (cancelled || // Cancelled; Could be set earlier or while loading.
					(loader != null && loader.isCancelled()) || // Cancelled while loading.
					(expander != null && expander.isCancelled())) // Cancelled while expanding
				{
					// Cancellation is checked before the result, so a playlist that finished just
					// as CANCEL arrived is discarded and currentPlaylist keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Loaded successfully
					
					if (playlist != null)
					{
						// Broadcast loaded intent.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist already
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
											  playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Couldn't load; broadcast the status.
					final Intent errorIntent = new Intent();
					errorIntent.setAction("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds the reason loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
					errorIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
			}
		}
		else if ("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.EXPAND".equals(action))
		{
			// Set the saved status.
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist.
			final Playlist playlist = currentPlaylist;
			String playlistId = "";
			
			if (playlist != null)
			{
				playlistId = playlist.id;
				
				// Get the resource ids and the filename from the intent.
				final int filesResId = intent.getIntExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME");
				// Saving follows expansion only when the flag is set and the filename is not
				// empty; a null filename passes here and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				
				// Check if we have been cancelled or the current playlist is null.
				if (cancelled)
				{
					// Cancelled; Could be set earlier or while loading.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					
					if (null != resources)
					{
						// Set up the expander.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy the remaining playlist data to the expander.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;
							
							expandedPlaylist = expander.addTracks(
								files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Checked after building, so a cancellation that arrived during expansion wins
				// over a finished playlist.
				if (null != expander && expander.isCancelled())
				{
					// Cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (null != expandedPlaylist)
				{
					// Expanded
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						// Broadcast playlist expanded.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and the optional save, so SAVE intents
						// handled later write the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
												  expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (saveAfterExpand)
						savePlaylist(expandedPlaylist, filename);
				}
				else if (!cancelled)
				{
					// Skipped when cancelled, since that branch above already broadcast an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever currentPlaylist holds; a null playlist or a null or empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so CANCEL reaches work already running in
		// onHandleIntent; the queued CANCEL then does nothing there.
		if (null != intent && "com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			// After this, onDestroy cancels any still-busy loader or expander again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field before loading so a concurrent CANCEL can reach it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillis = now - loader.timestamp;
					
					// A future timestamp (negative age) also counts as stale. Example: max age
					// 86400000 and a file stamped 90000000 ms before now gives STALE; max age 0
					// skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						// The playlist is stale.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// Returns null without changing status when the loader was cancelled, and
					// with ERROR_LOADING when it failed.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Runs on the worker thread before the PLAYLIST_LOADED broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field; with status SAVING, onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null == loader)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved intent.
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached on invalid input or when saving failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same preference file and key that setStatus writes, so any component with a
		// context can poll progress.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager", 0);
		
		if (null != sharedPrefs && sharedPrefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager", 0);
		
		if (null != sharedPrefs)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so getStatus callers see the
				// new value before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the field's current value, so callers set the status first.
		errorIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.STATUS", status.name());
		
		if (null != filename)
			errorIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME", filename);
		
		if (null != playlistId)
			errorIntent.putExtra("com.example.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static public String getPrefix()
	{
		// Matches the start of the action strings used here.
		return "com.example.justinbieberofflinealbums.Audio472455.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		// These read the persisted status, so they return the last recorded step even when the
		// service is not running.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
}
