/*
 * Connects album 472452's resources and its own playlist manager to the shared album screen. The
 * screen's listener classes write their results into the fields here. A load listener stores the
 * failing file name in errorFileName for play to report. The track-info callbacks fill the six
 * info fields and set infoDialogShown before dialog 2 is shown.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472452.
 */
public class Audio472452 extends AlbumActivity
{
	/**
	 * The file whose load failed last.
	 */
	String errorFileName;

	// The track info that dialog 2 shows
	String infoTitle;
	/**
	 * The tag fields may be null when the file lacks that tag; setTrackInfo skips null as well as
	 * empty values.
	 */
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoDialogShown;

	public Audio472452()
	{
		super("472452", "com.example.justinbieberofflinealbums.PlaylistManager.", R.string.album_472452_title,
				R.string.album_472452_description, R.drawable.cover_472452, R.array.album_472452_files,
				R.array.album_472452_titles, R.array.album_472452_descriptions, R.array.album_472452_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio472452_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Reset before each load, so an earlier failure's file name is never reported for this
		// track.
		errorFileName = null;
		return new Audio472452_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472452_TrackInfoListener(this, item), new Audio472452_TrackInfoFallback(this, item), new Audio472452_TrackInfoFailure(this));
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
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = "";
		infoDialogShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		// The title becomes the dialog title, and the five other fields become text lines.
		// Example: title "T", artist "A" and the rest empty give title "T" and the single line
		// "A".
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
}
