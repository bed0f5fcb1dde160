/*
 * Album screen that ties the shared album activity to this album's playlist manager and its own
 * load and track-info callbacks. createLoadListener clears errorFileName, the listener sets it on
 * ERROR_DOWNLOAD or ERROR_NOT_STARTED, and AudioLoader reports the error before the result, so
 * handleDownloadResult gives play either this load's failing name or null. Track-info callbacks
 * fill the info fields and push them through updateTrackInfo.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472459.
 */
public class Audio472459 extends AlbumActivity
{
	/**
	 * The file whose load failed last.
	 */
	String errorFileName;

	// The track info that dialog 2 shows
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;

	public Audio472459()
	{
		super("472459", "com.example.justinbieberofflinealbums.PlaylistManager.", R.string.album_472459_title,
				R.string.album_472459_description, R.drawable.cover_472459, R.array.album_472459_files,
				R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Cleared per load so a name from an earlier failed load never reaches play.
		errorFileName = null;
		return new Audio472459_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472459_TrackInfoListener(this, item), new Audio472459_TrackInfoFallback(this, item), new Audio472459_TrackInfoFailure(this));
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
		// All six fields start empty, not null, until a track-info callback fills them.
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = "";
		trackInfoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
	}
}
