/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file, cancel) on an IntentService worker thread, one queued intent at a time. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so other components can poll it
 * through the static is* helpers, and reports its outcome through local broadcasts carrying the
 * filename, playlist id or status. A loaded or expanded playlist is kept in the static
 * currentPlaylist and passed to AudioService. Expand and save both start from that static value,
 * so a load must succeed before they have anything to work on. Cancel is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander through volatile
 * fields.
 */
package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.justinbieberofflinealbums.Playlist.PlaylistExpander;
import com.draderen.justinbieberofflinealbums.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.example.justinbieberofflinealbums.Audio472459.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.example.justinbieberofflinealbums.PlaylistManager.";

  private static final String PREFS_NAME = "com.example.justinbieberofflinealbums.Audio472459.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * This is 24 hours in milliseconds. It is used only when a load intent carries no max-age extra,
   * so intents from createLoadIntent, which store 0, never use it.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent,
   * hence volatile; once set it stays true for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to writeStatus; broadcastError and the NOT_LOADED broadcast read
   * it, so the status must be written before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load, save or expand, and read from onStartCommand and onDestroy on the main
   * thread so a running job can be cancelled.
   */
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;

  /**
   * Static so it lasts between intents and service instances within the process; set by a
   * successful load or expansion and by setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;

  /**
   * Created in onCreate, so every method that broadcasts needs onCreate to have run first.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio472459_PlaylistManager() {
    super("Audio472459_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
   * any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
    intent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return Audio472459_PlaylistManager.ACTION_PREFIX;
  }

  /**
   * Reads the persisted copy rather than the field, so callers need only a context. writeStatus
   * stores enum names, which valueOf turns back into values; with no stored key the result is
   * UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Each of these helpers does one fresh read of the stored status, so two calls may see different
   * values while a job runs.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return Audio472459_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio472459_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Returns null when open is cancelled or fails, when the file is too old (STALE), missing
   * (NOT_FOUND) or unreadable (ERROR_LOADING). On cancel after open, the status is left as the
   * caller wrote it; on failure after open, it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so time spent reading the file does not count toward
        // its age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          if (playlistLoader.isFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // A positive max age rejects playlists saved too long ago (or in the future)
        if (maxAgeMillis > 0) {
          // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the age
          // exceeds the limit and STALE is written; a stamp 1000 ms in the future gives an age of
          // -1000, also STALE.
          long age = now - playlistLoader.timestamp;
          if (age < 0 || age > maxAgeMillis) {
            writeStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        // Status goes to FRESH before AudioService hears of the playlist; currentPlaylist is not
        // set here but by onHandleIntent after this returns.
        playlist = playlistLoader.createPlaylist(this);
        writeStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String saveFileName) {
    // A null or empty name, or no playlist, writes ERROR_SAVING and broadcasts an error; the
    // status is written first because broadcastError copies it.
    if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
      writeStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFileName, null);
    } else {
      writeStatus(PlaylistStatus.SAVING);
      // The loader is rebuilt around the playlist to be written, replacing any loader left from a
      // load, so onDestroy and cancel act on this save.
      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, saveFileName);
          writeStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, saveFileName);
          // The SAVED broadcast carries only the filename, not the playlist id.
          broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          writeStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(saveFileName, null);
        }
      }
    }
  }

  /**
   * Sets the field first, then commits synchronously, so a static readStatus or is* call made
   * after this returns sees the new value.
   */
  private void writeStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name plus whichever of filename and playlist id is non-null;
   * receivers tell the kind of failure from the status extra.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left running, so a save in progress is not marked
    // cancelled when the service is torn down.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread, one intent at a time, so a load, expand and save
    // sent together run in the order they arrive.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // even for a request that fails at once.
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals overrides the load result, so a playlist that loaded
          // before the cancel arrived is dropped and CANCELLED_LOADING replaces FRESH.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist get the new playlist.
              Audio472459_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
            // tell why nothing loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static playlist, so a load must have succeeded earlier; with
        // none, the final else branch writes ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          final String playlistId = playlist.id;
          // Each id defaults to 0 when the extra is missing; all four must name string-array
          // resources, since each is read with getStringArray.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a true flag with filename "" gives false; a true flag with no filename gives
          // true, and savePlaylist later rejects the null name with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the current playlist so the built playlist keeps its id,
                // title, description, author and dates.
                playlistExpander.description = playlist.description;
                playlistExpander.created = playlist.created;
                playlistExpander.author = playlist.author;
                playlistExpander.modified = playlist.modified;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A null expander means expansion never started, which leads to the ERROR_EXPANDING
          // branch unless it was cancelled.
          if (playlistExpander == null || !playlistExpander.isCancelled()) {
            if (expandedPlaylist != null) {
              // Order: EXPANDED is stored, AudioService is told, currentPlaylist is replaced and
              // the broadcast sent, and only then does the optional save run, moving the status to
              // SAVING and then to SAVED or ERROR_SAVING.
              writeStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio472459_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveFileName);
              }
            } else if (!cancelled) {
              writeStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is stored before savePlaylist checks its inputs; with no current playlist the
        // status moves straight to ERROR_SAVING.
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          // The loader is cancelled by setting its state field, and the expander through its
          // cancel method.
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
