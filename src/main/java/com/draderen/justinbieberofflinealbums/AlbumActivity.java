package com.draderen.justinbieberofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * What the six album screens do alike: the album's cover and tracks, its playlist from its own
 * playlist manager (loaded, or expanded from the album's arrays and saved), a tapped track loaded
 * through the bound AudioCacheService and played by AudioService, and a track's info in dialog 2
 * (dialog 3 while it is read). Each screen gives its manager, its album and its own listeners.
 */
abstract class AlbumActivity extends Activity
{
	private final String albumId;
	private final String extraPrefix;
	private final int titleResId;
	private final int descriptionResId;
	private final int coverResId;
	private final int[] arrayResIds;

	/**
	 * The album's playlist file and cache file.
	 */
	final String playlistFileName;
	final String cacheFileName;

	AudioCacheService audioCacheService;

	/**
	 * The tracks that the list shows.
	 */
	private final ArrayList<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;

	/**
	 * The track info that dialog 2 shows.
	 */
	private String trackInfoTitle = "";
	private String trackInfoText = "";
	private AlertDialog trackInfoDialog;

	AlbumActivity(String albumId, String extraPrefix, int titleResId, int descriptionResId, int coverResId,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		this.albumId = albumId;
		this.extraPrefix = extraPrefix;
		this.titleResId = titleResId;
		this.descriptionResId = descriptionResId;
		this.coverResId = coverResId;
		this.arrayResIds = new int[] {filesResId, titlesResId, descriptionsResId, trackTypesResId};
		playlistFileName = "playlist_" + albumId;
		cacheFileName = "cache_" + albumId;
	}

	// The screen's own playlist manager
	abstract Intent createLoadIntent(String filename);

	abstract String getActionPrefix();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	// The screen's own listeners
	abstract AudioLoader.ProgressListener createLoadListener(AudioItem item);

	abstract void readTrackInfo(AudioItem item);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
			}
			else
			{
				listTracks(getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = ((ServiceBinder<AudioCacheService>) service).getService();
			audioCacheService.setCurrentFile(cacheFileName);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(titleResId);
		((ImageView) findViewById(R.id.cover)).setImageResource(coverResId);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener((parent, view, position, id) -> loadTrack(tracks.get(position)));
		list.setOnItemLongClickListener((parent, view, position, id) ->
		{
			readTrackInfo(tracks.get(position));
			return true;
		});
		IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(createLoadIntent(playlistFileName));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Sets the album as the current playlist and has the manager expand it from the album's
	 * arrays and save it.
	 */
	private void expandPlaylist()
	{
		Playlist playlist = new Playlist();
		playlist.id = albumId;
		playlist.title = getString(titleResId);
		playlist.description = getString(descriptionResId);
		setCurrentPlaylist(playlist);
		// The load intent already names the manager and the playlist file.
		Intent intent = createLoadIntent(playlistFileName).setAction(getActionPrefix() + "action.EXPAND");
		intent.putExtra(extraPrefix + "extra.FILES_RES_ID", arrayResIds[0]);
		intent.putExtra(extraPrefix + "extra.TITLES_RES_ID", arrayResIds[1]);
		intent.putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", arrayResIds[2]);
		intent.putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", arrayResIds[3]);
		intent.putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void listTracks(Playlist playlist)
	{
		tracks.clear();
		trackTitles.clear();
		if (playlist != null)
		{
			tracks.addAll(playlist.tracks);
			for (AudioItem item : playlist.tracks)
			{
				trackTitles.add(item.title);
			}
		}
	}

	private void loadTrack(AudioItem item)
	{
		new AudioLoader(this, audioCacheService, item.path, createLoadListener(item)).load();
	}

	/**
	 * Has AudioService play a loaded track, or tells which file failed (the name that the load
	 * listener recorded, if any).
	 */
	final void play(LoadResult result, String failedFileName)
	{
		if (!result.isFailed())
		{
			startService(new Intent(this, AudioService.class).putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", result.path));
		}
		else if (failedFileName != null)
		{
			Toast.makeText(this, getString(R.string.unable_to_load_file, failedFileName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows dialog 3 while the downloaded track's tags are read off the main thread, then gives
	 * them to the listener (null if the file has none); runs notDownloaded for a track that is
	 * not in the cache, and unreadable if the file cannot be read.
	 */
	final void readTrackInfo(AudioItem item, TrackInfoListener listener, Runnable notDownloaded, Runnable unreadable)
	{
		showDialog(3);
		if (audioCacheService == null || !audioCacheService.isInCache(item.path))
		{
			notDownloaded.run();
			return;
		}
		String path = audioCacheService.getCachedPath(item.path);
		new Thread(() ->
		{
			try
			{
				TrackInfo info = readTags(path);
				runOnUiThread(() -> listener.onTrackInfo(info));
			}
			catch (RuntimeException | IOException e)
			{
				runOnUiThread(unreadable);
			}
		}).start();
	}

	private static TrackInfo readTags(String path) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			boolean tagged = info.title != null || info.artist != null || info.album != null || info.year != null || info.genre != null;
			return tagged ? info : null;
		}
		finally
		{
			retriever.release();
		}
	}

	/**
	 * Sets the track info for dialog 2: its title, and the fields that are not blank, one a line.
	 */
	final void setTrackInfo(String title, String... fields)
	{
		StringBuilder text = new StringBuilder();
		for (String field : fields)
		{
			if (field != null && field.length() > 0)
			{
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		trackInfoTitle = title;
		trackInfoText = text.toString();
	}

	/**
	 * Puts the track info into dialog 2, once it has been created.
	 */
	final void prepareTrackInfoDialog()
	{
		if (trackInfoDialog != null)
		{
			trackInfoDialog.setTitle(trackInfoTitle);
			trackInfoDialog.setMessage(trackInfoText);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			trackInfoDialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			return trackInfoDialog;
		}
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 2)
		{
			prepareTrackInfoDialog();
		}
	}
}
