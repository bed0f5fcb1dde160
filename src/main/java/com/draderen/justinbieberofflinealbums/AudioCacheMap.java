package com.draderen.justinbieberofflinealbums;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The items of one audio cache file, by URI. The service's main thread and the workers that load,
 * save and update cache files share these maps, so the items are only touched under the map's lock.
 */
public class AudioCacheMap
{
	/**
	 * Told of each audio file that the map itself deletes.
	 */
	public interface CacheListener
	{
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * The shared empty map, which the service replaces with a map of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile CacheListener listener;

	/**
	 * Told of each state change, with the track's URI.
	 */
	public volatile AudioCacheManager.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @return true if there is an entry for the URI, saved or not
	 */
	public synchronized boolean isKnown(String uri)
	{
		return items.containsKey(uri);
	}

	/**
	 * @return true if the track is saved in the cache
	 */
	public synchronized boolean contains(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized String getPath(String uri)
	{
		return getItem(uri).path;
	}

	public synchronized CacheItem.State getState(String uri)
	{
		return getItem(uri).state;
	}

	/**
	 * @return the entry for the URI, made if there was none
	 */
	private CacheItem put(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.empty();
			item.uri = uri;
			items.put(uri, item);
		}
		return item;
	}

	public synchronized void setPath(String uri, String path)
	{
		put(uri).path = path;
	}

	public synchronized void setSaved(String uri, boolean saved)
	{
		put(uri).saved = saved;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		put(uri).progress = progress;
	}

	public void setState(String uri, CacheItem.State state)
	{
		synchronized (this)
		{
			put(uri).state = state;
		}
		// The listener is called without the lock, as it may call back into the map.
		AudioCacheManager.StatusListener l = statusListener;
		if (l != null)
		{
			l.onStatusChanged(uri, state);
		}
	}

	/**
	 * @return the folder in the app's files where the tracks are downloaded
	 */
	public String getDirectory()
	{
		return new File(AlbumsApplication.getContext().getFilesDir(), "audio").getPath();
	}

	/**
	 * Makes a local path for the URI: the path that its entry has, or else a file in the download
	 * folder named after the URI's last segment that no file and no entry has yet ("a.mp3",
	 * "a-1.mp3", ...).
	 */
	public synchronized String createPath(String uri)
	{
		String path = getPath(uri);
		if (path.length() > 0)
		{
			return path;
		}
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name == null || name.length() == 0) ? "track" : name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isUsed(file.getPath()); n++)
		{
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getPath();
	}

	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	private synchronized ArrayList<CacheItem> copyItems()
	{
		ArrayList<CacheItem> copies = new ArrayList<>();
		for (CacheItem item : items.values())
		{
			CacheItem copy = CacheItem.empty();
			copy.uri = item.uri;
			copy.path = item.path;
			copy.saved = item.saved;
			copy.state = item.state;
			copy.progress = item.progress;
			copies.add(copy);
		}
		return copies;
	}

	/**
	 * Takes in the entries of the other map, which are the newer. An entry of this map whose track
	 * is saved stays when the other's has no copy of the track and no download going; otherwise
	 * the other's entry replaces it, and its saved file, if kept elsewhere, is a second copy that
	 * is deleted.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem theirs : other.copyItems())
		{
			String secondCopy = null;
			synchronized (this)
			{
				CacheItem mine = items.get(theirs.uri);
				if (mine != null && mine.saved && !mine.path.equals(theirs.path) && new File(mine.path).exists())
				{
					if (!(theirs.saved && new File(theirs.path).exists()) && theirs.state != CacheItem.State.QUEUED
							&& theirs.state != CacheItem.State.DOWNLOADING)
					{
						continue;
					}
					secondCopy = mine.path;
				}
				items.put(theirs.uri, theirs);
			}
			if (secondCopy != null)
			{
				boolean success = new File(secondCopy).delete();
				CacheListener l = listener;
				if (l != null)
				{
					l.onDeleted(theirs.uri, secondCopy, success);
				}
			}
		}
	}

	/**
	 * Writes the items to the file in the app's private files, as JSON.
	 */
	public synchronized void save(Context context, String filename) throws IOException
	{
		JSONArray json = new JSONArray();
		try
		{
			for (CacheItem item : items.values())
			{
				json.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("saved", item.saved)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		}
		catch (JSONException e)
		{
			throw new IOException("Cannot write cache file " + filename, e);
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the items of the file in the app's private files; a missing file throws
	 * FileNotFoundException, an unreadable one an IOException. A download that was queued or
	 * running when the file was saved comes back READY, as it ended with the process that ran it.
	 */
	public synchronized void load(Context context, String filename) throws IOException
	{
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				text.append(line).append('\n');
			}
		}
		try
		{
			JSONArray json = new JSONArray(text.toString());
			for (int i = 0; i < json.length(); i++)
			{
				JSONObject o = json.getJSONObject(i);
				CacheItem item = put(o.getString("uri"));
				item.path = o.getString("path");
				item.saved = o.getBoolean("saved");
				item.state = CacheItem.State.valueOf(o.getString("state"));
				if (item.state == CacheItem.State.QUEUED || item.state == CacheItem.State.DOWNLOADING)
				{
					item.state = CacheItem.State.READY;
				}
				item.progress = o.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Unreadable cache file " + filename, e);
		}
	}
}
