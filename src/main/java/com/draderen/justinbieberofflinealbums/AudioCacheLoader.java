package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads a cache file of the app's private files into a new cache
 * map and registers it under the file's name ({@link AudioCacheService#putCacheMap}).
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set when the service is stopped; a load still running is then cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String result;
		try
		{
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.load(this, filename);
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				// Registered before LOADED is sent, as the receivers look it up
				AudioCacheService.putCacheMap(filename, cacheMap);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
		broadcast.putExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
