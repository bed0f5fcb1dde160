package com.draderen.justinbieberofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The service that plays the tracks of the playlist that the playlist managers tell it about:
 * started with a track's downloaded file (TO_PATH), it plays that file.
 */
public class AudioService extends Service
{
	/**
	 * The playlist that was loaded or expanded last.
	 */
	static volatile Playlist playlist;

	/**
	 * Plays the track that the service was started for last.
	 */
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (player != null)
		{
			player.release();
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(mp -> stopSelf(startId));
		try
		{
			player.setDataSource(intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH"));
			player.prepare();
			player.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
