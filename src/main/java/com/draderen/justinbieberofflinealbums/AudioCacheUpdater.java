package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that marks a finished download in the cache file that it was started
 * for, when that file is no longer the current one, and saves the file.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_KEY = "com.example.justinbieberofflinealbums.extra.KEY";

	/**
	 * Set when the service is stopped; an update still to come is then cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it has to go to the foreground. The channel is
		// the one that AudioCacheService creates.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.example.justinbieberofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		Intent broadcast = new Intent();
		String result = "ERROR";
		try
		{
			// The map still registered under the file is the one to update, else the file's own
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(null);
				try
				{
					cacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A file not saved yet starts empty
				}
			}
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				cacheMap.setPath(key, intent.getStringExtra("com.example.justinbieberofflinealbums.extra.PATH"));
				cacheMap.setSaved(key, true);
				cacheMap.setState(key, CacheItem.State.DOWNLOADED);
				cacheMap.save(this, filename);
				result = "SAVED";
				// PATH and the copied extras (AUTOPLAY, AUTOPLAY_INTENT) go back with it
				broadcast.putExtras(intent);
			}
		}
		catch (IOException e)
		{
			// Reported as ERROR
		}
		broadcast.setAction("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
