/*
 * Album screen that ties the shared album activity to this album's playlist manager, reached
 * through getPrefix, getLoadedPlaylist and setLoadedPlaylist, and its own load and track-info
 * callbacks. Each load clears errorFileName; the load listener sets it on ERROR_DOWNLOAD or
 * ERROR_NOT_STARTED, which AudioLoader reports before the result, so handleDownloadResult passes
 * play only this load's failing name or null. Track-info callbacks fill the six info fields and
 * push them through updateTrackInfo.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472461.
 */
public class Audio472461 extends AlbumActivity
{
	/**
	 * The file whose load failed last.
	 */
	String errorFileName;

	// The track info that dialog 2 shows
	String itemTitle;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String itemPath;
	boolean trackInfoShown;

	public Audio472461()
	{
		super("472461", "com.example.justinbieberofflinealbums.PlaylistManager.", R.string.album_472461_title,
				R.string.album_472461_description, R.drawable.cover_472461, R.array.album_472461_files,
				R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio472461_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472461_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Cleared per load so a name from an earlier failed load never reaches play.
		errorFileName = null;
		return new Audio472461_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472461_TrackInfoListener(this, item), new Audio472461_TrackInfoFallback(this, item), new Audio472461_TrackInfoFailure(this));
	}

	/**
	 * Handles a track's load result.
	 */
	void handleDownloadResult(AudioItem item, LoadResult result)
	{
		play(result, errorFileName);
	}

	/**
	 * Resets the track info.
	 */
	void resetTrackInfo()
	{
		itemTitle = trackTitle = trackArtist = trackAlbum = trackGenre = itemPath = "";
		trackInfoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		// Fields go to setTrackInfo in declared order: item title first and item path last.
		setTrackInfo(itemTitle, trackTitle, trackArtist, trackAlbum, trackGenre, itemPath);
	}
}
