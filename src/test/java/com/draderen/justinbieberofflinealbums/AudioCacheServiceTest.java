/*
 * Tests AudioCacheService through the AudioCacheManager that its binder hands back. The cache
 * file, downloads, deletes and merges are driven by start intents sent straight to the service. An
 * HttpServer on a free port serves one fast track, one slow track held mid-body by a latch, and
 * one HTML page. A receiver collects the cache's local broadcasts in order. runStarted and await
 * stand in for Android by running the services that the cache starts, one instance per class. They
 * also idle the main looper so that broadcasts get delivered. tearDown releases the slow reply,
 * stops the server, destroys every service and unregisters the receiver.
 */
package com.draderen.justinbieberofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The prefix of every action and extra key the tests build or read.
	 */
	private static final String X = "com.example.justinbieberofflinealbums.";
	/**
	 * Every served response has this body; its first 4 bytes go out before any pause.
	 */
	private static final byte[] BODY = "ID3 not much of a track".getBytes();

	/**
	 * Holds the slow.mp3 reply after its first 4 bytes until counted down. tearDown counts it down
	 * so that no server thread waits out its 10 s timeout.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Services the cache started, by class name, each created once and given every later intent
	 * for that class.
	 */
	private final Map<String, ServiceController<?>> running = new HashMap<>();
	private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
	/**
	 * Collects matching broadcasts in arrival order; received returns the first of an action.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private String track;
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port; url reads the real one back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", false));
		// With the default executor, replies run one at a time on the server's own thread. A held
		// slow.mp3 reply would then block every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		track = url("/track.mp3");
		IntentFilter filter = new IntentFilter();
		// An intent carrying CATEGORY_DEFAULT, as FileDownloader's broadcasts do, matches only a
		// filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
		{
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
		cacheServices.forEach(ServiceController::destroy);
		running.values().forEach(ServiceController::destroy);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void reply(HttpExchange exchange, String type, boolean slow) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is announced, so the client sees a known total even while the slow reply
		// pauses.
		exchange.sendResponseHeaders(200, BODY.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(BODY, 0, 4);
			// Flushing pushes the first 4 bytes out, so the client is already reading when the
			// slow reply blocks.
			out.flush();
			if (slow)
			{
				try
				{
					// The slow reply waits here for at most 10 s and then finishes the body
					// whether or not it was released.
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					// On interruption the stream is closed early, so the client gets fewer bytes
					// than announced.
					return;
				}
			}
			out.write(BODY, 4, BODY.length - 4);
		}
	}

	/** A new AudioCacheService, created and bound as Android does it. */
	@SuppressWarnings("unchecked")
	private AudioCacheManager create()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		cacheServices.add(controller);
		// The binder's service is the AudioCacheService itself, used here as its
		// AudioCacheManager; send later casts it back to Service.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	private AudioCacheManager start(String filename)
	{
		AudioCacheManager manager = create();
		// Names the cache file the manager works on; per the later tests, a file that does not
		// exist yet ends in an ERROR broadcast.
		manager.setCurrentFile(filename);
		return manager;
	}

	private void send(AudioCacheManager manager, String action, String extra, String value)
	{
		((Service) manager).onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, ++startId);
	}

	/** Does Android's part for the services started since: one instance each, given its intents in turn. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception
	{
		Intent intent;
		// Drains every start queued since the last call, including starts made by services that
		// were themselves run here.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name))
			{
				// The first intent for a class also builds its service, so it is created once and
				// kept in running.
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			}
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Each round first runs queued starts and then idles the main looper, which delivers the
	 * broadcasts LocalBroadcastManager posted there. Only then is the condition checked, giving up
	 * after 10 s.
	 */
	private void await(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private Intent received(String action)
	{
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().equals(X + "AudioCache.broadcast." + action))
			{
				return intent;
			}
		}
		return null;
	}

	private void download(AudioCacheManager manager, String uri) throws Exception
	{
		send(manager, "DOWNLOAD", "FROM_URI", uri);
		// Waiting for SAVED as well as DOWNLOADED means the cache file has been written before the
		// test goes on.
		await(() -> manager.getItem(uri).state == CacheItem.State.DOWNLOADED && received("SAVED") != null);
	}

	private static AudioCacheMap read(String filename) throws IOException
	{
		// A map with no owner, filled from the named private file so that tests can check what was
		// saved.
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		cacheMap.load(RuntimeEnvironment.getApplication(), filename);
		return cacheMap;
	}

	@Test
	public void downloadsTrackThenSavesCacheFile() throws Exception
	{
		AudioCacheManager manager = start("download");
		send(manager, "DOWNLOAD", "FROM_URI", track);
		// The item is QUEUED as soon as DOWNLOAD is handled, before runStarted has passed anything
		// to the downloader.
		assertEquals(CacheItem.State.QUEUED, manager.getItem(track).state);
		await(() -> received("SAVED") != null);
		assertEquals(CacheItem.State.DOWNLOADED, manager.getItem(track).state);
		assertEquals(track, received("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(manager.getCachedPath(track)).toPath()));
		// Once the download ends, the service leaves the foreground.
		assertTrue(shadowOf((Service) manager).isForegroundStopped());
		assertTrue(read("download").contains(track));
	}

	@Test
	public void trackAlreadyInCacheIsNotDownloadedAgain() throws Exception
	{
		AudioCacheManager manager = start("again");
		download(manager, track);
		// A track already in the cache counts as a successful download, yet no service start is
		// queued; the ALREADY_IN_CACHE broadcast arrives once the main looper idles.
		assertTrue(manager.download(track));
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(manager.getCachedPath(track), received("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertTrue(shadowOf((Service) manager).isForegroundStopped());
	}

	@Test
	public void noConnectionQueuesNothing() throws Exception
	{
		AudioCacheManager manager = start("offline");
		// Clearing the active network makes NetworkChecker report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(manager.download(track));
		// A refused download leaves no item for the URI and never puts the service in the
		// foreground.
		assertFalse(manager.isKnown(track));
		assertNull(shadowOf((Service) manager).getLastForegroundNotification());
	}

	@Test
	public void refusedMimeTypeEndsInError() throws Exception
	{
		AudioCacheManager manager = start("mime");
		String page = url("/page.html");
		// The page is served as "text/html; charset=utf-8". The download must end in ERROR with no
		// cached file, and with a broadcast whose FILE extra is the page URI and whose message
		// names text/html.
		assertTrue(manager.download(page));
		await(() -> manager.getItem(page).state == CacheItem.State.ERROR);
		assertFalse(manager.isInCache(page));
		assertFalse(new File(manager.getCachedPath(page)).exists());
		assertTrue(broadcasts.stream().anyMatch(i -> page.equals(i.getStringExtra(X + "extra.FILE"))
				&& i.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html")));
	}

	@Test
	public void autoplaySendsCallersPendingIntent() throws Exception
	{
		AudioCacheManager manager = start("autoplay");
		// The caller's PendingIntent sends a test.PLAY broadcast; the test checks the app's
		// broadcasts for it once the track is in the cache.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(manager.startDownload(track, false, true, play));
		await(() -> manager.isInCache(track));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
	}

	@Test
	public void cancelStopsDownload() throws Exception
	{
		AudioCacheManager manager = start("cancel");
		String slow = url("/slow.mp3");
		assertTrue(manager.download(slow));
		// The cancel is made before runStarted hands any request to a service, while the slow
		// reply is not yet released. The download has to end CANCELLED with no file left.
		manager.cancelDownload(slow);
		runStarted();
		// Releasing after the cancel lets the server finish its reply, so the downloader is not
		// left blocked in a read.
		release.countDown();
		await(() -> manager.getItem(slow).state == CacheItem.State.CANCELLED);
		assertFalse(manager.isInCache(slow));
		assertFalse(new File(manager.getCachedPath(slow)).exists());
	}

	@Test
	public void deleteRemovesTrackFromCache() throws Exception
	{
		AudioCacheManager manager = start("delete");
		download(manager, track);
		String path = manager.getCachedPath(track);
		send(manager, "DELETE", "FROM_URI", track);
		await(() -> received("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(manager.isInCache(track));
		// A deleted track drops back to READY rather than being forgotten.
		assertEquals(CacheItem.State.READY, manager.getItem(track).state);
	}

	@Test
	public void saveCacheThenLoadCacheInNewServiceReadsItemsBack() throws Exception
	{
		AudioCacheManager manager = start("saved");
		// The new file is not found, so nothing is left to save when the service is destroyed
		await(() -> received("ERROR") != null);
		// Saved, progress and state are all set to values other than their defaults, so the load
		// below proves each one was written and read back.
		manager.setItemSaved(track, true);
		manager.setItemProgress(track, 40);
		manager.setItemState(track, CacheItem.State.CANCELLED);
		send(manager, "SAVE_CACHE", "FILENAME", "saved");
		await(() -> received("SAVED") != null);
		// The first service is destroyed before the second is created, so only the file on disk
		// carries the items.
		cacheServices.remove(0).destroy();
		// A new process starts with no cache maps
		AudioCacheService.putCacheMap("saved", null);
		AudioCacheManager second = create();
		// LOAD_CACHE is sent before setCurrentFile names the same file; the items must come
		// through either way.
		send(second, "LOAD_CACHE", "FILENAME", "saved");
		second.setCurrentFile("saved");
		await(() -> received("LOADED") != null);
		CacheItem item = second.getItem(track);
		assertTrue(item.saved);
		assertEquals(40, item.progress);
		assertEquals(CacheItem.State.CANCELLED, item.state);
	}

	@Test
	public void setCurrentFileSavesOldFileAndLoadsNewOne() throws Exception
	{
		AudioCacheMap other = new AudioCacheMap(null);
		// Prepares file "b" with one known track, so the switch can be seen to load it.
		other.setState("other-track", CacheItem.State.READY);
		other.save(app, "b");
		AudioCacheManager manager = start("a");
		manager.setItemState(track, CacheItem.State.ERROR);
		manager.setCurrentFile("b");
		// The switch saves "a" and loads "b"; waiting for both shows neither step was skipped.
		await(() -> manager.isKnown("other-track") && received("SAVED") != null);
		assertEquals("a", received("SAVED").getStringExtra(X + "extra.FILENAME"));
		assertFalse(manager.isKnown(track));
		// The item set before the switch is in the saved "a" and no longer in the manager.
		assertEquals(CacheItem.State.ERROR, read("a").getState(track));
	}

	@Test
	public void downloadFinishedAfterSwitchIsMarkedInItsOwnFile() throws Exception
	{
		AudioCacheManager manager = start("first");
		assertTrue(manager.download(track));
		// The switch happens before the download runs, so its result arrives after "second" is
		// current.
		manager.setCurrentFile("second");
		await(() -> received("DOWNLOADED") != null);
		assertFalse(manager.isKnown(track));
		AudioCacheMap first = read("first");
		// The finished download is recorded in "first", with its state and a file holding the full
		// body, not in the current map.
		assertTrue(first.contains(track));
		assertEquals(CacheItem.State.DOWNLOADED, first.getState(track));
		assertArrayEquals(BODY, Files.readAllBytes(new File(first.getPath(track)).toPath()));
	}

	@Test
	public void mergeAndDeleteMergesOldFileDeletesItAndSecondCopy() throws Exception
	{
		// The old file keeps the track at a path of its own, a saved track that the current file
		// knows of only, and one more track
		AudioCacheMap old = new AudioCacheMap(null);
		String other = url("/other.mp3");
		// createPath gives each track a path of the old map's own. Its directory may not exist
		// yet, hence mkdirs.
		File oldCopy = new File(old.createPath(track));
		File otherCopy = new File(old.createPath(other));
		oldCopy.getParentFile().mkdirs();
		for (File file : new File[] {oldCopy, otherCopy})
		{
			Files.write(file.toPath(), BODY);
			old.setPath(file == oldCopy ? track : other, file.getPath());
		}
		old.setSaved(track, true);
		old.setSaved(other, true);
		old.setState("old-track", CacheItem.State.READY);
		old.save(app, "old");
		AudioCacheManager manager = start("current");
		download(manager, track);
		// The current map knows the other track only as a READY item, not as one in the cache.
		manager.setItemState(other, CacheItem.State.READY);
		String path = manager.getCachedPath(track);
		manager.mergeAndDelete("old");
		// The merge is done once the merged map has been loaded and the old file is gone from the
		// app's private files.
		await(() -> received("LOADED") != null && !app.getFileStreamPath("old").exists());
		assertTrue(manager.isKnown("old-track"));
		// The current map's copy of the track is kept, while the old map's second copy is deleted
		// and reported by DELETED with its path.
		assertEquals(path, manager.getCachedPath(track));
		assertTrue(new File(path).exists());
		assertFalse(oldCopy.exists());
		assertTrue(manager.isInCache(other));
		// A track that only the old map had in the cache is taken over at the old map's path, and
		// its file is kept.
		assertEquals(otherCopy.getPath(), manager.getCachedPath(other));
		assertTrue(otherCopy.exists());
		assertEquals(oldCopy.getPath(), received("DELETED").getStringExtra(X + "extra.TO_PATH"));
	}
}
