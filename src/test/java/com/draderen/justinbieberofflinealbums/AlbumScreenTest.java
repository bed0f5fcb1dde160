/*
 * Runs each of the six album screens through the same tests under Robolectric. Before each test,
 * an HttpServer on localhost:8765 is started, the album's cache map is cleared and the screen is
 * started. An AndroidPart then feeds the app's service starts and binds until each test's
 * condition holds. The tests cover the track list and how it is built, downloading and playing the
 * first track, the toasts for a missing track or no network, and the track-info dialogs. After
 * each test, every screen and service is destroyed and the server is stopped, so that no broadcast
 * receiver outlives the test.
 */
package com.draderen.justinbieberofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album screens as they are started, with the album server in this process: it serves
 * track1.wav of every album and no other track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest
{
	/**
	 * The body served for every track1.wav request; tests compare the downloaded file against it
	 * byte for byte.
	 */
	private static final byte[] TRACK = "RIFF track1".getBytes();
	private HttpServer server;

	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// One run per screen class; the class's simple name after its first five characters keys
		// both its cache map and its resource arrays.
		return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
				{Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
	}

	private final Class<? extends AlbumActivity> screenClass;
	private AndroidPart android;
	private AlbumActivity screen;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	public AlbumScreenTest(Class<? extends AlbumActivity> screenClass)
	{
		this.screenClass = screenClass;
	}

	@Before
	public void open() throws Exception
	{
		// A fixed port and the default backlog of 0; the server is recreated for every test.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange ->
		{
			// Any path ending in /track1.wav gets 200 with TRACK. Every other path, such as
			// .../track2.wav, gets a 404.
			boolean found = exchange.getRequestURI().getPath().endsWith("/track1.wav");
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// A length of -1 tells HttpServer to send no body, so writing the empty array
			// afterwards adds nothing.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
			exchange.getResponseBody().write(found ? TRACK : new byte[0]);
			exchange.close();
		});
		server.start();
		android = new AndroidPart();
		// The cache maps outlive a test; this one starts empty
		AudioCacheService.putCacheMap("cache_" + screenClass.getSimpleName().substring(5), null);
		// Every data source gets a 1000 ms duration and no preparation delay, so the shadow player
		// can prepare and start any downloaded file.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		screen = start();
	}

	@After
	public void stop()
	{
		// Screens are destroyed before the services, and the server stops last with no delay.
		screens.forEach(ActivityController::destroy);
		android.stop();
		server.stop(0);
	}

	private AlbumActivity start() throws Exception
	{
		// setup() takes the activity through create, start and resume, so it begins loading its
		// playlist and binding the cache service.
		ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(screenClass).setup();
		// Their receivers would outlive the test in the one LocalBroadcastManager
		screens.add(controller);
		AlbumActivity started = controller.get();
		// The screen is ready only once its list is filled and the cache service is bound. Tapping
		// before then would find no tracks or no service.
		android.await(() -> list(started).getCount() > 0 && started.audioCacheService != null);
		return started;
	}

	private static ListView list(AlbumActivity screen)
	{
		return screen.findViewById(R.id.tracks);
	}

	private String[] album(String array)
	{
		// For Audio471013 and "files", this looks up the array resource named album_471013_files
		// in the app's package.
		return screen.getResources().getStringArray(screen.getResources().getIdentifier("album_" + screenClass.getSimpleName().substring(5) + "_" + array, "array", screen.getPackageName()));
	}

	private static List<Object> listed(AlbumActivity screen)
	{
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < list(screen).getCount(); i++)
		{
			titles.add(list(screen).getItemAtPosition(i));
		}
		return titles;
	}

	private void tap(int track)
	{
		shadowOf(list(screen)).performItemClick(track);
	}

	private void askInfo(int track)
	{
		// The long-click listener is called directly with both position and id set to the track
		// index; no view is passed.
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, track, track);
	}

	/**
	 * Taps the first track and waits for it to play; returns its downloaded file.
	 */
	private String play() throws Exception
	{
		tap(0);
		android.await(() -> android.isStarted(AudioService.class));
		// The cached path is looked up by the album's first file URI, the same key the tap
		// downloaded under.
		return screen.audioCacheService.getCachedPath(album("files")[0]);
	}

	private long count(String action)
	{
		// Matching is by suffix across every start request AndroidPart recorded, so
		// "action.EXPAND" counts one service's EXPAND starts however the full action is prefixed;
		// String.valueOf turns a null action into "null" rather than failing.
		return android.started.stream().filter(intent -> String.valueOf(intent.getAction()).endsWith(action)).count();
	}

	private Dialog shown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing one is returned, otherwise
		// null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void opensOnItsTracksExpandedAndSavedThenLoaded() throws Exception
	{
		// The list shows exactly the album's titles array, in order, and the first start expanded
		// the album once.
		assertEquals(Arrays.asList((Object[]) album("titles")), listed(screen));
		assertEquals(1, count("action.EXPAND"));
		AlbumActivity second = start();
		assertEquals(listed(screen), listed(second));
		// Both screens sent LOAD, but EXPAND is still counted once, so the second screen's list
		// came from the playlist saved after the first expansion.
		assertEquals(2, count("action.LOAD"));
		assertEquals(1, count("action.EXPAND"));
	}

	@Test
	public void tappedTrackIsDownloadedAndPlayed() throws Exception
	{
		// play() returns only after AudioService was started, so the file is complete when it is
		// read.
		String path = play();
		assertArrayEquals(TRACK, Files.readAllBytes(Paths.get(path)));
		MediaPlayer player = android.service(AudioService.class).get().player;
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
	}

	@Test
	public void failedLoadNamesTheFile() throws Exception
	{
		// Not on the server
		tap(1);
		android.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to load track2.wav", ShadowToast.getTextOfLatestToast());
		// The screen keeps the failed file's name in a field, read here by reflection.
		assertEquals("track2.wav", screen.getClass().getDeclaredField("errorFileName").get(screen));
		// No connection
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowToast.reset();
		tap(0);
		android.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to load track1.wav", ShadowToast.getTextOfLatestToast());
		assertFalse(android.isStarted(AudioService.class));
	}

	@Test
	public void trackInfoShowsTheTagsInDialog2() throws Exception
	{
		String path = play();
		// The artist tag is registered for this path only, so the info dialog can show it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		askInfo(0);
		// Reading tags takes a ProgressDialog first; the wait below runs until it is replaced.
		assertTrue(shown() instanceof ProgressDialog);
		android.await(() -> !(shown() instanceof ProgressDialog));
		AlertDialog info = (AlertDialog) shown();
		assertEquals(album("titles")[0], shadowOf(info).getTitle().toString());
		assertTrue(shadowOf(info).getMessage().toString().contains("The Artist"));
	}

	@Test
	public void trackInfoOfATrackNotDownloadedFallsBack() throws Exception
	{
		// Track 2 was never downloaded, so an AlertDialog titled with its title appears at once,
		// with no ProgressDialog and no wait.
		askInfo(1);
		AlertDialog info = (AlertDialog) shown();
		assertFalse(info instanceof ProgressDialog);
		assertEquals(album("titles")[1], shadowOf(info).getTitle().toString());
	}

	@Test
	public void trackInfoThatCannotBeReadIsToasted() throws Exception
	{
		String path = play();
		// The retriever throws for this file, so reading its tags fails and ends in a toast
		// instead of an info dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		askInfo(0);
		android.await(() -> ShadowToast.getLatestToast() != null);
		// No dialog 2 (Robolectric's removeDialog leaves dialog 3 showing)
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
