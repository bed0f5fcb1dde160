/*
 * Connects album 472455's resources and its own playlist manager to the shared album screen, and
 * holds the fields its listener classes fill. Unlike the other screens, the track-info dialog ends
 * with the track item's path rather than its description. Load failures are recorded in
 * errorFileName, which is cleared before each load and read by play.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472455.
 */
public class Audio472455 extends AlbumActivity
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
	/**
	 * Set from the item's path by both the success and the fallback callbacks, so dialog 2 shows
	 * the path even for an untagged or uncached file.
	 */
	String infoPath;
	boolean showingTrackInfo;

	public Audio472455()
	{
		super("472455", "com.example.justinbieberofflinealbums.PlaylistManager.", R.string.album_472455_title,
				R.string.album_472455_description, R.drawable.cover_472455, R.array.album_472455_files,
				R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio472455_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Cleared first; the new listener can set it again only for ERROR_DOWNLOAD or
		// ERROR_NOT_STARTED.
		errorFileName = null;
		return new Audio472455_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472455_TrackInfoListener(this, item), new Audio472455_TrackInfoFallback(this, item), new Audio472455_TrackInfoFailure(this));
	}

	void handleDownloadResult(AudioItem item, LoadResult result)
	{
		play(result, errorFileName);
	}

	void resetTrackInfo()
	{
		// Also clears showingTrackInfo, which the callbacks set true just before showing dialog 2.
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = "";
		showingTrackInfo = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
	}
}
