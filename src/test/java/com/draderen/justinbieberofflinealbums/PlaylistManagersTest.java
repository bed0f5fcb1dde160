/*
 * Tests the playlist jobs of six manager services, one run per row of the parameter table, through
 * the intents their callers send and the broadcasts the services send back. Each row supplies the
 * album id, the service class, the action prefix, the extra-key prefix and static hooks for
 * building a load intent, setting and reading the current playlist, and reading the status. Before
 * each test the current playlist is cleared and a receiver on LocalBroadcastManager collects every
 * matching broadcast into a shared list. handle() clears that list, runs onHandleIntent directly
 * and flushes the main looper, so a test can read the broadcasts as soon as the call returns.
 */
package com.draderen.justinbieberofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The playlist jobs of the six managers, through the intents that their callers send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Extra-key prefix shared by five rows; the first row passes a prefix of its own.
	 */
	private static final String EXTRAS = "com.example.justinbieberofflinealbums.PlaylistManager.";

	/**
	 * Labels each run with its album id, the row's first value.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		// Column order must match the constructor's parameters, since the runner passes each row
		// to it positionally.
		return Arrays.asList(new Object[][] {
			{"471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
				"com.examplemaker.justinbieberofflinealbums.PlaylistManager.",
				(BiFunction<Context, String, Intent>) Audio471013_PlaylistManager::buildLoadIntent,
				(Consumer<Playlist>) Audio471013_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio471013_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio471013_PlaylistManager::getStatus},
			{"472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(), EXTRAS,
				(BiFunction<Context, String, Intent>) Audio472452_PlaylistManager::createLoadIntent,
				(Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio472452_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio472452_PlaylistManager::readStatus},
			{"472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(), EXTRAS,
				(BiFunction<Context, String, Intent>) Audio472455_PlaylistManager::createLoadIntent,
				(Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio472455_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio472455_PlaylistManager::getStatus},
			{"472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getKeyPrefix(), EXTRAS,
				(BiFunction<Context, String, Intent>) Audio472457_PlaylistManager::createLoadIntent,
				(Consumer<Playlist>) Audio472457_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio472457_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio472457_PlaylistManager::readStatus},
			{"472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), EXTRAS,
				(BiFunction<Context, String, Intent>) Audio472459_PlaylistManager::createLoadIntent,
				(Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio472459_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio472459_PlaylistManager::readStatus},
			{"472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(), EXTRAS,
				(BiFunction<Context, String, Intent>) Audio472461_PlaylistManager::createLoadIntent,
				(Consumer<Playlist>) Audio472461_PlaylistManager::setLoadedPlaylist,
				(Supplier<Playlist>) Audio472461_PlaylistManager::getLoadedPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio472461_PlaylistManager::readStatus},
		});
	}

	private final String album;
	private final Class<? extends IntentService> manager;
	private final String actions;
	private final String extras;
	private final BiFunction<Context, String, Intent> loadIntent;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> getCurrent;
	private final Function<ContextWrapper, PlaylistStatus> status;

	/**
	 * Filled by the receiver registered in setUp and cleared by handle, so it only holds the
	 * broadcasts of the latest handled intent.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application context;

	public PlaylistManagersTest(String album, Class<? extends IntentService> manager, String actions, String extras,
			BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent,
			Function<ContextWrapper, PlaylistStatus> status)
	{
		this.album = album;
		this.manager = manager;
		this.actions = actions;
		this.extras = extras;
		this.loadIntent = loadIntent;
		this.setCurrent = setCurrent;
		this.getCurrent = getCurrent;
		this.status = status;
	}

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// The current playlist is reached through static methods, so clearing it here keeps one
		// test's playlist from reaching the next.
		setCurrent.accept(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			// For example, the prefix followed by "broadcast.PLAYLIST_SAVED"; the action suffixes
			// read back by action() are these five names.
			filter.addAction(actions + "broadcast." + name);
		}
		// A filter must hold every category an intent carries, so this lets broadcasts tagged with
		// the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Runs the intent as IntentService's worker would, and returns the broadcasts it sent. */
	private List<Intent> handle(IntentService service, Intent intent) throws Exception
	{
		received.clear();
		// onHandleIntent is protected, hence reflection; getDeclaredMethod only finds it if the
		// manager class declares it itself, and it runs synchronously on the test thread.
		manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		// LocalBroadcastManager queues broadcasts for the main looper, so without idling it the
		// list would still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private IntentService create()
	{
		// A fresh service per call, with onCreate already run; only the cancel test reuses one
		// instance across two intents.
		return Robolectric.buildService(manager).create().get();
	}

	private Intent expandIntent(String filename)
	{
		// Explicit intent aimed at the manager class, with the action built from the row's prefix.
		Intent intent = new Intent(actions + "action.EXPAND", null, context, manager);
		String[] arrays = {"FILES_RES_ID", "files", "TITLES_RES_ID", "titles", "DESCRIPTIONS_RES_ID", "descriptions",
				"TRACK_TYPES_RES_ID", "track_types"};
		// Walks key/array-name pairs two at a time: for album 472452 the FILES_RES_ID extra gets
		// the id of array "album_472452_files", or 0 if no such array exists.
		for (int i = 0; i < arrays.length; i += 2)
		{
			intent.putExtra(extras + "extra." + arrays[i],
					context.getResources().getIdentifier("album_" + album + "_" + arrays[i + 1], "array", context.getPackageName()));
		}
		intent.putExtra(extras + "extra.FILENAME", filename);
		// With saving on, one expand yields two broadcasts, which the first test expects in order.
		intent.putExtra(extras + "extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static String action(Intent intent)
	{
		// Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void expandSavesAndLoadReadsItBack() throws Exception
	{
		Playlist album = new Playlist();
		album.id = this.album;
		album.title = "Album " + this.album;
		// Expanding works on the current playlist, so one must be set first.
		setCurrent.accept(album);

		List<Intent> sent = handle(create(), expandIntent("playlist"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Arrays.asList(action(sent.get(0)), action(sent.get(1))));
		assertEquals(this.album, sent.get(0).getStringExtra(extras + "extra.PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, status.apply(context));
		// After expanding, the manager's playlist equals the one AudioService holds.
		assertEquals(getCurrent.get(), AudioService.playlist);

		// Cleared so the playlist checked below can only have come from the saved file.
		setCurrent.accept(null);
		sent = handle(create(), loadIntent.apply(context, "playlist"));
		assertEquals("PLAYLIST_LOADED", action(sent.get(0)));
		assertEquals(this.album, sent.get(0).getStringExtra(extras + "extra.PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status.apply(context));
		Playlist loaded = getCurrent.get();
		String[] titles = context.getResources().getStringArray(
				context.getResources().getIdentifier("album_" + this.album + "_titles", "array", context.getPackageName()));
		assertEquals(titles.length, loaded.tracks.size());
		assertEquals(titles[1], loaded.tracks.get(1).title);
		// The second track's path is built from the local server address and the album id.
		assertEquals("http://localhost:8765/" + this.album + "/track2.wav", loaded.tracks.get(1).path);
	}

	@Test
	public void loadThatFindsNoUsablePlaylistTellsWhy() throws Exception
	{
		assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoadedStatus(loadIntent.apply(context, "missing")));

		// A file that exists but holds plain text, so loading it fails on reading rather than on
		// finding.
		try (FileOutputStream out = context.openFileOutput("unreadable", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes());
		}
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoadedStatus(loadIntent.apply(context, "unreadable")));

		Playlist album = new Playlist();
		album.id = this.album;
		new Playlist.PlaylistLoader(album).save(context, "old");
		// Waits past the 10 ms maximum age set below, so the freshly saved file already counts as
		// stale.
		Thread.sleep(20);
		Intent load = new Intent(actions + "action.LOAD", null, context, manager);
		load.putExtra(extras + "extra.FILENAME", "old");
		load.putExtra(extras + "extra.MAX_AGE_MILLISECS", 10L);
		// The status is checked both in the broadcast and as the manager reports it afterwards.
		assertEquals(PlaylistStatus.STALE.name(), notLoadedStatus(load));
		assertEquals(PlaylistStatus.STALE, status.apply(context));
	}

	private String notLoadedStatus(Intent load) throws Exception
	{
		// Only the first broadcast is checked; a failed load is expected to send
		// PLAYLIST_NOT_LOADED first.
		Intent sent = handle(create(), load).get(0);
		assertEquals("PLAYLIST_NOT_LOADED", action(sent));
		return sent.getStringExtra(extras + "extra.STATUS");
	}

	@Test
	public void expandWithoutACurrentPlaylistIsAnError() throws Exception
	{
		// setUp left no current playlist, so there is nothing to expand.
		Intent sent = handle(create(), expandIntent("playlist")).get(0);
		assertEquals("ERROR", action(sent));
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), sent.getStringExtra(extras + "extra.STATUS"));
		// With no playlist there is no id to report.
		assertNull(sent.getStringExtra(extras + "extra.PLAYLIST_ID"));
	}

	@Test
	public void cancelStopsTheRequestsThatFollow() throws Exception
	{
		IntentService service = create();
		// The cancel goes through onStartCommand on the same instance that then handles the load,
		// so the load must see it.
		service.onStartCommand(new Intent(actions + "action.CANCEL", null, context, manager), 0, 1);
		Intent sent = handle(service, loadIntent.apply(context, "playlist")).get(0);
		assertEquals("ERROR", action(sent));
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), sent.getStringExtra(extras + "extra.STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(context));
	}
}
