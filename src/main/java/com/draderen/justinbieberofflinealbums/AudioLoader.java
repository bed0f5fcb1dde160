package com.draderen.justinbieberofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads one track through the bound AudioCacheService: the copy already in the cache, or a
 * download. Every load ends with onResult; a failure is told first through onError, with the
 * track's file name and one of the ERROR_ codes.
 */
public class AudioLoader extends BroadcastReceiver
{
	public interface ProgressListener
	{
		void onResult(LoadResult result);

		void onError(String fileName, int error);
	}

	/**
	 * The download could not be started: no cache service, or no connection.
	 */
	public static final int ERROR_NOT_STARTED = -1;

	/**
	 * The download was cancelled.
	 */
	public static final int ERROR_CANCELLED = -2;

	/**
	 * The download failed.
	 */
	public static final int ERROR_DOWNLOAD = -3;

	private final Context context;

	private final AudioCacheService service;

	private final String uri;

	private final ProgressListener listener;

	AudioLoader(Context context, AudioCacheService service, String uri, ProgressListener listener)
	{
		this.context = context;
		this.service = service;
		this.uri = uri;
		this.listener = listener;
	}

	void load()
	{
		IntentFilter filter = new IntentFilter("com.example.justinbieberofflinealbums.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		if (service == null || !service.download(uri))
		{
			finish(null, ERROR_NOT_STARTED);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.endsWith(".DOWNLOADED") || action.endsWith(".ALREADY_IN_CACHE"))
		{
			if (uri.equals(intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI")))
			{
				finish(intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH"), 0);
			}
			return;
		}
		// A failed download's ERROR broadcast does not always name its URI, so the item's state tells.
		CacheItem.State state = service.getItem(uri).state;
		if (state == CacheItem.State.ERROR)
		{
			finish(null, ERROR_DOWNLOAD);
		}
		else if (state == CacheItem.State.CANCELLED)
		{
			finish(null, ERROR_CANCELLED);
		}
	}

	private void finish(String path, int error)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		if (error != 0)
		{
			listener.onError(Uri.parse(uri).getLastPathSegment(), error);
		}
		listener.onResult(new LoadResult(path));
	}
}
