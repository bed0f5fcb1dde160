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
	String lastErrorMessage;

	// The track info that dialog 2 shows
	String infoTitle;
	String infoArtist;
	String infoAlbum;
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
		lastErrorMessage = null;
		return new Audio472457$16(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472457$17(this, item), new Audio472457$18(this, item), new Audio472457$19(this));
	}

	/**
	 * Handles a track's load result.
	 */
	static void access$3300(Audio472457 audio, AudioItem item, LoadResult result)
	{
		audio.play(result, audio.lastErrorMessage);
	}

	/**
	 * Resets the track info.
	 */
	static void access$5300(Audio472457 audio)
	{
		audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoGenre = audio.infoNotes = audio.infoPath = "";
		audio.infoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	static void access$5100(Audio472457 audio)
	{
		audio.setTrackInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoNotes, audio.infoPath);
	}

	/**
	 * Prepares dialog 2.
	 */
	static void access$5500(Audio472457 audio)
	{
		audio.prepareTrackInfoDialog();
	}
}
