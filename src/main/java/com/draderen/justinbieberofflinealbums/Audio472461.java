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
	String lastError;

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
		lastError = null;
		return new Audio472461$16(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472461$17(this, item), new Audio472461$18(this, item), new Audio472461$19(this));
	}

	/**
	 * Handles a track's load result.
	 */
	static void access$3300(Audio472461 audio, AudioItem item, LoadResult result)
	{
		audio.play(result, audio.lastError);
	}

	/**
	 * Resets the track info.
	 */
	static void access$5300(Audio472461 audio)
	{
		audio.itemTitle = audio.trackTitle = audio.trackArtist = audio.trackAlbum = audio.trackGenre = audio.itemPath = "";
		audio.trackInfoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	static void access$5100(Audio472461 audio)
	{
		audio.setTrackInfo(audio.itemTitle, audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.itemPath);
	}

	/**
	 * Prepares dialog 2.
	 */
	static void access$5500(Audio472461 audio)
	{
		audio.prepareTrackInfoDialog();
	}
}
