/*
 * Connects album 472457's resources and its own playlist manager to the shared album screen. Its
 * info fields hold genre and notes in place of year and comment, and they end with the track's
 * path. Its listener classes write into these fields and into errorFileName. play then reports a
 * failed load using the file name the load listener recorded.
 */
package com.draderen.justinbieberofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472457.
 */
public class Audio472457 extends AlbumActivity
{
	/**
	 * The file whose load failed last.
	 */
	String errorFileName;

	// The track info that dialog 2 shows
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	/**
	 * Genre is read from the file's tag, notes are always set empty by the callbacks, and path
	 * comes from the item.
	 */
	String infoGenre;
	String infoNotes;
	String infoPath;
	boolean infoShown;

	public Audio472457()
	{
		super("472457", "com.example.justinbieberofflinealbums.PlaylistManager.", R.string.album_472457_title,
				R.string.album_472457_description, R.drawable.cover_472457, R.array.album_472457_files,
				R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix()
	{
		return Audio472457_PlaylistManager.getKeyPrefix();
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.ProgressListener createLoadListener(AudioItem item)
	{
		// Must come before the listener exists so a failure it records is not overwritten
		// afterwards.
		errorFileName = null;
		return new Audio472457_TrackLoadListener(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472457_TrackInfoListener(this, item), new Audio472457_TrackInfoFallback(this, item), new Audio472457_TrackInfoFailure(this));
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
		infoTitle = infoArtist = infoAlbum = infoGenre = infoNotes = infoPath = "";
		infoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	void updateTrackInfo()
	{
		// Example: title "T", genre "Pop", path "p" and the rest empty give dialog 2 the title "T"
		// and the text "Pop", then "p" on the next line.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoPath);
	}
}
