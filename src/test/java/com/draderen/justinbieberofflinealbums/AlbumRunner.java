package com.draderen.justinbieberofflinealbums;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the album screen that -Dalbum names (Audio471013 if none)
 * under Robolectric, with the stand-in album server (stubs/album_server.py) up, prints what it
 * shows, taps its first track and prints what comes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumRunner
{
	@Test
	public void run() throws Exception
	{
		AndroidPart android = new AndroidPart();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Class<? extends AlbumActivity> album = Class.forName(getClass().getPackage().getName() + "."
				+ System.getProperty("album", "Audio471013")).asSubclass(AlbumActivity.class);
		AlbumActivity screen = Robolectric.buildActivity(album).setup().get();
		ListView tracks = screen.findViewById(R.id.tracks);
		android.await(() -> tracks.getCount() > 0 && screen.audioCacheService != null);
		System.out.println(screen.getTitle());
		for (int i = 0; i < tracks.getCount(); i++)
		{
			System.out.println("  " + (i + 1) + ". " + tracks.getItemAtPosition(i));
		}
		tracks.performItemClick(null, 0, 0);
		android.await(() -> android.isStarted(AudioService.class) || ShadowToast.getLatestToast() != null);
		System.out.println(android.isStarted(AudioService.class)
				? "Playing " + screen.audioCacheService.getCachedPath(screen.getCurrentPlaylist().tracks.get(0).path)
				: ShadowToast.getTextOfLatestToast());
	}
}
