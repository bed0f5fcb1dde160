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
		errorFileName = null;
		return new Audio471013$16(this, item);
	}

	@Override
	void readTrackInfo(AudioItem item)
	{
		readTrackInfo(item, new Audio471013$17(this, item), new Audio471013$18(this, item), new Audio471013$19(this));
	}

	/**
	 * Handles a track's load result.
	 */
	static void access$3300(Audio471013 audio, AudioItem item, LoadResult result)
	{
		audio.play(result, audio.errorFileName);
	}

	/**
	 * Resets the track info.
	 */
	static void access$5300(Audio471013 audio)
	{
		audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoComment = audio.infoDescription = "";
		audio.infoDialogShown = false;
	}

	/**
	 * Updates the track info from its fields.
	 */
	static void access$5100(Audio471013 audio)
	{
		audio.setTrackInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoComment, audio.infoDescription);
	}

	/**
	 * Prepares dialog 2.
	 */
	static void access$5500(Audio471013 audio)
	{
		audio.prepareTrackInfoDialog();
	}
}
