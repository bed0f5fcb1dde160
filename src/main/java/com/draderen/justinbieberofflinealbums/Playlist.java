package com.draderen.justinbieberofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An album's playlist: its metadata and its tracks.
 */
public class Playlist
{
	public String id;
	public String title;
	public String description;
	public String author;
	public String image;
	public String info;
	public String category;
	public String version;
	public String year;
	public String created;
	public String modified;

	/**
	 * The tracks, in album order.
	 */
	public final ArrayList<AudioItem> tracks = new ArrayList<>();

	private static final String[] METADATA = {"id", "title", "description", "author", "image", "info",
			"category", "version", "year", "created", "modified"};

	private String[] getMetadata()
	{
		return new String[] {id, title, description, author, image, info, category, version, year, created, modified};
	}

	private void setMetadata(String[] values)
	{
		id = values[0];
		title = values[1];
		description = values[2];
		author = values[3];
		image = values[4];
		info = values[5];
		category = values[6];
		version = values[7];
		year = values[8];
		created = values[9];
		modified = values[10];
	}

	/**
	 * Loads a playlist from, and saves it to, a file in the app's private files. The file holds
	 * the time when it was saved, so that the caller can tell a stale playlist.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load or a save.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the loaded file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, an unreadable one an
		 * IOException. A cancelled load returns with no playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (isCancelled())
					{
						return;
					}
					text.append(line).append('\n');
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist();
				String[] values = new String[METADATA.length];
				for (int i = 0; i < METADATA.length; i++)
				{
					values[i] = json.optString(METADATA[i], null);
				}
				loaded.setMetadata(values);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
							track.optString("path", null), track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				finish();
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the time of saving.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject();
				String[] values = playlist.getMetadata();
				for (int i = 0; i < METADATA.length; i++)
				{
					json.put(METADATA[i], values[i]);
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("path", item.path).put("type", item.type));
				}
				json.put("tracks", tracks);
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finish();
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist file " + filename, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * @return the playlist that was loaded, or null if none was
		 */
		public Playlist createPlaylist(Context context)
		{
			return playlist;
		}

		private boolean start()
		{
			if (state == LoaderState.CANCELLED)
			{
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish()
		{
			if (state == LoaderState.RUNNING)
			{
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from an album's arrays, one track for each file. The caller copies the
	 * metadata into the public fields before building.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String title;
		public String description;
		public String author;
		public String image;
		public String info;
		public String category;
		public String version;
		public String year;
		public String created;
		public String modified;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private String[] files = {};
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * @return the playlist, or null if the expander was cancelled
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.setMetadata(new String[] {id, title, description, author, image, info, category, version, year, created, modified});
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
				{
					return null;
				}
				playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			if (state == PlaylistLoader.LoaderState.RUNNING)
			{
				state = PlaylistLoader.LoaderState.DONE;
			}
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
