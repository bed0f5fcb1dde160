/*
 * Connects album 471013's resources and its own playlist manager to the shared album screen, and
 * holds the state that its separate listener classes write back into. A tapped track clears
 * errorFileName and gets a load listener that records the failing file name there before the
 * result goes to play. A long press hands AlbumActivity three track-info callbacks. The success
 * and fallback callbacks reset these fields, fill them and have setTrackInfo join the non-blank
 * ones into dialog 2.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 471013, the start of the app.
 */
public class Audio471013 extends AlbumActivity
{
	/**
	 * The file whose load failed last.
	 */
	String errorFileName;

	// The track info that dialog 2 shows
	String infoTitle;
	/**
	 * Artist, album and year come from the file's tags or are blank, comment is always set empty,
	 * and description comes from the track item.
	 */
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoDialogShown;

	public Audio471013()
	{
		super("471013", "com.examplemaker.justinbieberofflinealbums.PlaylistManager.", R.string.album_471013_title,
				R.string.album_471013_description, R.drawable.cover_471013, R.array.album_471013_files,
				R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio471013_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Cleared before every load so that play reports only a name recorded during this load; if
		// none is recorded, a failed load shows no toast.
		errorFileName = null;
		return new Audio471013_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio471013_TrackInfoListener(this, item), new Audio471013_TrackInfoFallback(this, item), new Audio471013_TrackInfoFailure(this));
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
		// Empty rather than null, so setTrackInfo drops any field that a callback leaves unset.
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = "";
		infoDialogShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
}
