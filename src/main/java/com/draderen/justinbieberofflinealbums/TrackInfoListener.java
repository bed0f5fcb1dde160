package com.draderen.justinbieberofflinealbums;

/**
 * Receives a track's tags, or null if its file has none.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
