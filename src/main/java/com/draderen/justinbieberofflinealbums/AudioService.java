package com.draderen.justinbieberofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the tracks of the playlist that the playlist managers tell it about.
 */
public class AudioService extends Service
{
	/**
	 * The playlist that was loaded or expanded last.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
