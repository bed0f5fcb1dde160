package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the cache map registered under a file name
 * ({@link AudioCacheService#getCacheMap}) to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set when the service is stopped; a save still to come is then cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it has to go to the foreground. The channel is
		// the one that AudioCacheService creates.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
		String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (cacheMap != null)
		{
			try
			{
				cacheMap.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// Reported as ERROR
			}
		}
		Intent broadcast = new Intent("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
