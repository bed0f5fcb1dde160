package com.draderen.justinbieberofflinealbums;

import android.app.PendingIntent;

/**
 * The calls that the callers bound to {@link AudioCacheService} make on the audio cache.
 */
public interface AudioCacheManager
{
	/**
	 * Told of each state change of a cached track.
	 */
	interface StatusListener
	{
		/**
		 * @param filename  the URI of the track whose state changed
		 * @param state  its new state
		 */
		void onStatusChanged(String filename, CacheItem.State state);
	}

	boolean isKnown(String fromUri);

	boolean isInCache(String fromUri);

	String getCachedPath(String fromUri);

	CacheItem getItem(String fromUri);

	boolean download(String uri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteItem(String fromUri);

	void cancelDownload(String fromUri);

	void setItemState(String fromUri, CacheItem.State s);

	void setItemProgress(String fromUri, int progress);

	void setItemSaved(String fromUri, boolean saved);

	void setCurrentFile(String filename);

	void mergeAndDelete(String filename);
}
