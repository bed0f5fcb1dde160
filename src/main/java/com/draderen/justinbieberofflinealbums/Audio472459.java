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
	String errorMessage;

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
		errorMessage = null;
		return new Audio472459$16(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio472459$17(this, item), new Audio472459$18(this, item), new Audio472459$19(this));
	}

	/**
	 * Handles a track's load result.
	 */
	static void access$3300(Audio472459 audio, AudioItem item, LoadResult result)
	{
		audio.play(result, audio.errorMessage);
	}

	/**
	 * Resets the track info.
	 */
	static void access$5300(Audio472459 audio)
	{
		audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoComment = audio.infoPath = "";
		audio.trackInfoShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	static void access$5100(Audio472459 audio)
	{
		audio.setTrackInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoComment, audio.infoPath);
	}

	/**
	 * Prepares dialog 2.
	 */
	static void access$5500(Audio472459 audio)
	{
		audio.prepareTrackInfoDialog();
	}
}
