/*
 * Downloads one URI to one file per request on the IntentService worker thread, and reports each
 * step as a local broadcast. Each broadcast's action ends in DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, and it echoes the request's extras. onStartCommand runs on the main thread
 * before a request is queued, so a CANCEL reaches the shared cancelRequests set at once.
 * onHandleIntent then takes requests in order and checks that set before and during each transfer.
 * A failed or cancelled transfer deletes its partial file, and a connection that was opened is
 * disconnected however the request ends.
 */
package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads files over HTTP, one at a time, and tells how each
 * download goes by local broadcasts. A CANCEL request is taken at once, not in turn, and stops the
 * download of its URI, whether running or still queued.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.example.justinbieberofflinealbums.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.example.justinbieberofflinealbums.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.justinbieberofflinealbums.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.example.justinbieberofflinealbums.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.example.justinbieberofflinealbums.extra.AUTOPLAY_INTENT";

	/**
	 * The URIs whose downloads are to stop. A URI stays until its CANCEL request comes up in the
	 * queue, when every download of it queued before the request has stopped.
	 */
	private final Set<String> cancelRequests = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Set in onCreate, because a Service has no usable Context until Android attaches one just
	 * before onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		// The name that IntentService gives its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while the worker thread is in a transfer, so a CANCEL
		// has to be recorded here rather than in onHandleIntent. The set is concurrent because the
		// worker thread reads it at the same time.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequests.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The CANCEL request is queued as well, so that onHandleIntent can clear the URI once
		// every earlier download of it is done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequests.remove(fromUri);
			return;
		}
		// A download queued before its CANCEL is dropped without any network access, yet it is
		// still reported as CANCELLED.
		if (cancelRequests.contains(fromUri))
		{
			localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
			return;
		}
		localBroadcastManager.sendBroadcast(result("DOWNLOADING", intent));
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try
		{
			// A malformed URI throws MalformedURLException, which is an IOException, so it also
			// ends as ERROR with the partial-file cleanup.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 is a failure, including other 2xx codes such as 206.
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.justinbieberofflinealbums.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lower-cased, so
			// "text/html; charset=utf-8" becomes "text/html". Entries in the list must therefore
			// be lower-case to match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				throw new IOException("Unacceptable type " + type + " for " + fromUri);
			}
			// 0 stands for an unknown length
			long bytesTotal = Math.max(connection.getContentLength(), 0);
			long bytesSoFar = 0;
			long lastProgressTime = 0;
			// Both streams are closed before the cancel check below, so the file is never still
			// open for writing when it is deleted.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int n;
				// The set is checked before each read, so after a CANCEL the transfer stops once
				// the read in progress returns. At most one more chunk of up to 8192 bytes is
				// written. read returns -1 at end of stream.
				while (!cancelRequests.contains(fromUri) && (n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					bytesSoFar += n;
					// At most two progress reports a second, so that the notification keeps up
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always reports. For chunks
					// 0, 200 and 600 ms after that first report, only the one at 600 ms reports
					// again.
					if (now - lastProgressTime >= 500)
					{
						lastProgressTime = now;
						Intent progress = result("PROGRESS", intent);
						progress.putExtra("com.example.justinbieberofflinealbums.extra.PROGRESS_BYTES", bytesSoFar);
						// A total of 0 tells the receiver that the length is unknown.
						progress.putExtra("com.example.justinbieberofflinealbums.extra.TOTAL_BYTES", bytesTotal);
						localBroadcastManager.sendBroadcast(progress);
					}
				}
			}
			// This is checked again after the loop, so a CANCEL that arrives after the last chunk
			// still deletes the complete file and reports CANCELLED.
			if (cancelRequests.contains(fromUri))
			{
				file.delete();
				localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
			}
			else
			{
				localBroadcastManager.sendBroadcast(result("DOWNLOADED", intent));
			}
		}
		catch (IOException e)
		{
			// The file may not exist yet if the failure came before the output stream was opened;
			// in that case delete just returns false.
			file.delete();
			Intent error = result("ERROR", intent);
			// Some IOExceptions carry no message, and then toString, which gives at least the
			// class name, is sent.
			error.putExtra("com.example.justinbieberofflinealbums.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
			localBroadcastManager.sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * @return a broadcast of the result that carries back the request's URI, path, cache file and
	 *         autoplay extras
	 */
	private Intent result(String result, Intent request)
	{
		// The action is the fixed prefix plus the result word, for example ending in
		// broadcast.DOWNLOADED. Because the intent carries CATEGORY_DEFAULT, a receiver's
		// IntentFilter must list that category to match it.
		Intent broadcast = new Intent("com.example.justinbieberofflinealbums.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		// Absent request extras are copied as null, or as false for autoplay, so every broadcast
		// carries all five keys.
		broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		return broadcast;
	}
}
