/*
 * An Android IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists back to files, one queued intent at a time on its
 * worker thread. The current playlist lives in a static field, so a LOAD must succeed before an
 * EXPAND, and SAVE writes whatever LOAD or EXPAND stored last. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static helpers can read it without a
 * service instance. Results go out as local broadcasts. A CANCEL intent is handled on the main
 * thread, where it flags the running loader or expander.
 */
package com.draderen.justinbieberofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Set to true only in onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing here sets it back to false.
     */
    private volatile boolean            cancelled = false;
    /**
     * Mirrors the last value given to setStatus and is sent in the status extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent expander and loader so onStartCommand and onDestroy can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander   expander;
    private volatile Playlist.PlaylistLoader     loader;
    private LocalBroadcastManager    broadcastManager;

    // static playlist that was loaded from file or expanded from resources
    static private Playlist             loadedPlaylist;

    /**
     * The action strings choose a branch in onHandleIntent, the EXTRA keys name intent extras, and
     * the BROADCAST strings are the actions of the local broadcasts this service sends.
     */
    private static final String
        LOAD_ACTION =
            "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.action.LOAD",
        EXPAND_ACTION =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.action.EXPAND",
        SAVE_ACTION =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.action.SAVE",
        CANCEL_ACTION =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.action.CANCEL",
        EXTRA_FILENAME = "com.example.justinbieberofflinealbums.PlaylistManager.extra.FILENAME",
        EXTRA_FILES_RES_ID =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID =
                "com.example.justinbieberofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.example.justinbieberofflinealbums.PlaylistManager.extra.STATUS",
        BROADCAST_ERROR = "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR",
        BROADCAST_EXPANDED =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_LOADED =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_NOT_LOADED =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_SAVED =
                "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Used for failures and for cancellations alike; receivers tell them apart by the status
     * extra, e.g. CANCELLED_LOADING versus ERROR_LOADING. The filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio472461_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param filename The path to the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with LOAD_ACTION, aimed at this service class.
        Intent intent = new Intent(Audio472461_PlaylistManager.LOAD_ACTION, null,
                context, Audio472461_PlaylistManager.class);
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its 86400000 ms default.
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file, returning null if it is missing, stale or could not be read.
     *
     * @param filename The path to the playlist file
     * @param maxAgeMillis The number of millisecs beyond which a playlist is considered stale, 0 if there is no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving mid-load can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Parse previously created playlist file and create playlist
                long now = System.currentTimeMillis();
                // Throws FileNotFoundException when the file is missing; that leaves the status
                // NOT_FOUND and the return value null.
                loader.load(this, filename);

                // A cancelled load returns null without changing the status; onHandleIntent then
                // checks the loader and reports the cancellation.
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // making sure the playlist hasn't gone stale
                    long diff = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
                    // now, diff exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative diff, which also counts as stale. In both cases null
                    // is returned.
                    if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this branch returns a playlist: it is built, marked FRESH, and
                        // handed to AudioService before being returned.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist manager status from the shared prefs.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named by the prefix minus its trailing dot, the same name
        // setStatus writes to, so the two share one file.
        SharedPreferences preferences = context.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Ends with a dot; callers drop that last character to form the preferences file name.
     */
    public static String getPrefix() {
        return "com.example.justinbieberofflinealbums.Audio472461.PlaylistManager.";
    }

    /**
     * Sets the playlist that was loaded or expanded.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Static, so the playlist outlives a single service instance for as long as the process
        // lives; EXPAND and SAVE read it from here.
        Audio472461_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED plus a saved broadcast, or ERROR_SAVING if the
     * write throws IOException.
     */
    private void savePlaylist(Playlist originalPlaylist, String filename) {
        // save playlist to file
        if (originalPlaylist == null || filename == null || "".equals(filename))
            savingError(filename);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(originalPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
                // The saved broadcast carries only the filename, with no status or playlist id.
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                savingError(filename);
            }
        }
    }

    /**
     * Saves the playlist status in the shared prefs.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences are written, so broadcasts sent afterwards
        // report the new status.
        this.status = status;
        String pfx = getPrefix();
        SharedPreferences preferences = getSharedPreferences(
                pfx.substring(0, pfx.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    //*** LIFECYCLE METHODS ****************************************************

    public Audio472461_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio472461_PlaylistManager");
    }

    /**
     * Tells whether this object is currently busy expanding.
     */
    static boolean isExpanding (ContextWrapper context) {
        // This and the two checks below read the persisted status, so they report the last status
        // written, not whether the service is currently running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether this object is currently busy loading or expanding.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether this object is currently busy saving or expanding.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so broadcasts can only be sent after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader or expander that is still at work, unless a save is in progress.
     */
    @Override
    public void onDestroy() {
        // Skipped while saving, so a save in progress is not marked cancelled; otherwise a running
        // or pending loader is flagged by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //**************************************************************************

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time, in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();

            // load a playlist from a file
            if (Audio472461_PlaylistManager.LOAD_ACTION.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true even for a request that will fail at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(
                                Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                    loadingError(filename);
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null test because loadPlaylist also returns null on
                    // cancellation; this keeps a cancel from being reported as a plain not-loaded
                    // result. An expander cancelled during an earlier EXPAND in this instance also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                        cancelLoading(filename);
                    else if (playlist == null)
                        notLoaded(filename);
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
                        loadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(
                                Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }

            // handle an expand after a load
            else if (Audio472461_PlaylistManager.EXPAND_ACTION.equals(action)) {
                // Relies on a playlist from an earlier LOAD or EXPAND; with none, an expansion
                // error is broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist =
                        Audio472461_PlaylistManager.getLoadedPlaylist();
                if (originalPlaylist == null)
                    expansionError(null);
                else {
                    String pid = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, so the caller must
                    // supply all four array ids.
                    final int filesResourceId = intent.getIntExtra(
                                    Audio472461_PlaylistManager.EXTRA_FILES_RES_ID, 0) ,
                            titlesResourceId = intent.getIntExtra(
                                    Audio472461_PlaylistManager.EXTRA_TITLES_RES_ID, 0) ,
                            descriptionsResourceId = intent.getIntExtra(
                                    Audio472461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0) ,
                            trackTypesResourceId = intent.getIntExtra(
                                    Audio472461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist playlist = null;
                    final String filename = intent.getStringExtra(
                                    Audio472461_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports it as a saving error.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    Audio472461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                        cancelExpanding(pid);
                    // build an expanded playlist from the resource arrays
                    else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added, so a cancel from the
                            // main thread can reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            // copy the original playlist's details into the expander
                            if (expander != null) {
                                String[] trackFilenames = resources.getStringArray(filesResourceId),
                                        trackTitles = resources.getStringArray(titlesResourceId),
                                        trackDescriptions =
                                                resources.getStringArray(descriptionsResourceId),
                                        trackTypes =
                                                resources.getStringArray(trackTypesResourceId);
                                // The new playlist keeps the original's id, title, description,
                                // category, author and version; only the tracks come from the
                                // resource arrays.
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.version = originalPlaylist.version;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.addTracks(trackFilenames, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, since the expander may have been cancelled while it was
                    // working.
                    if (expander != null && expander.isCancelled())
                        cancelExpanding(pid);
                    else if (playlist != null) {
                        // On success: the status becomes EXPANDED, AudioService is notified, the
                        // expanded playlist replaces the stored one, the expanded broadcast is
                        // sent, and only then the optional save runs.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
                            expandedIntent.putExtra(
                                    Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else if (!cancelled)
                        expansionError(pid);
                }
            }

            // save the loaded playlist to a file
            else if (Audio472461_PlaylistManager.SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is stored, from a LOAD or an EXPAND; savePlaylist sets
                // SAVING again before it writes.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio472461_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(
                                Audio472461_PlaylistManager.EXTRA_FILENAME));
            }

            // cancelling is handled in onStartCommand
            else if (Audio472461_PlaylistManager.CANCEL_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Marks the status ERROR_SAVING and sends an error broadcast with the filename and no id.
     */
    private void savingError(String filename) {
        // note attempt to save a playlist to disk
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Marks the status ERROR_EXPANDING and sends an error broadcast with the playlist id and no
     * filename.
     */
    private void expansionError(String playlistId) {
        // note attempt to expand a playlist from resources
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker thread is still busy with an earlier intent.
            if (Audio472461_PlaylistManager.CANCEL_ACTION.equals(action) ) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including CANCEL, which that method
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also used when the LOAD filename is null or empty.
     */
    private void loadingError(String filename) {
        // note attempt to load a playlist from a file
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
    }

    /**
     * Sends the not-loaded broadcast rather than an error; the status extra says whether the file
     * was stale, missing or unreadable.
     */
    private void notLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * A cancelled expansion goes out as an error broadcast whose status is CANCELLED_EXPANDING.
     */
    private void cancelExpanding(String playlistId) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
    }

    /**
     * A cancelled load goes out as an error broadcast whose status is CANCELLED_LOADING.
     */
    private void cancelLoading(String filename) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
    }
}
