/*
 * Keeps one in-memory audio cache map for the current cache file and drives the helper services
 * that load, save, update and download it. Those helpers are started with intents and report back
 * through local broadcasts, which the four inner receivers turn into this service's own AudioCache
 * broadcasts and into changes on the map. A static filename-to-map table hands maps between this
 * service and the loader and saver, which get only a filename in their intents. The
 * loadingFilename and savingFilename fields let only one loader and one saver run per file, and
 * pendingFilename queues a load behind a running save. Dirtiness comes from comparing
 * lastActivityTime with lastSaveTime. The count of active downloads decides when the service
 * leaves the foreground and saves.
 */
package com.draderen.justinbieberofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The comment "MAIN THREAD" indicates pieces of code that must run in the main (UI) thread.
 */

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Set to the current time on every item status change and after a load or merge finishes.
     * isDirty compares it with lastSaveTime. Both start at 0, so a new service is not dirty.
     */
    private long lastActivityTime; /* Timestamp of last change */
    /**
     * Set to the moment a SAVED broadcast for savingFilename arrives. A cancelled or failed save
     * leaves it unchanged, so the cache stays dirty.
     */
    private long lastSaveTime; /* Timestamp of last save */
    /**
     * Blocks a second loader for the same file in loadFile. It is reset to "" in onCreate, in
     * onDestroy and when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for this
     * name.
     */
    private String loadingFilename; /* Current loader */
    /**
     * Blocks a second saver for the same file in startSaver. The saver receiver clears it to "" on
     * SAVED, CANCELLED or ERROR for the matching filename.
     */
    private String savingFilename; /* Current saver */
    /**
     * Raised once per download started in startDownload and lowered when a tracked download ends.
     * It is clamped at zero. On reaching zero the service saves if dirty and calls stopForeground.
     */
    private int activeDownloads; /* Downloads keeping the service in the foreground */
    /**
     * Empty means no cache file has been chosen yet. setCurrentFile then merges into the first
     * loaded map instead of saving the old one.
     */
    private String currentFilename = "";
    /**
     * Created lazily by addPendingDownload and set back to null whenever it empties, so null means
     * no tracked downloads.
     */
    private Set<String> pendingDownloads; /* URIs of the downloads started by this service */
    private String pendingFilename = ""; /* File to load once the current save has finished */
    /**
     * Static, so it outlives any single service instance. It is created on first put. Being a
     * ConcurrentHashMap it rejects null keys and values, which is why putCacheMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener clientListener; /* Not currently used */

    /**
     * Assigned in onCreate before any receiver is registered or broadcast sent. Every broadcast
     * here stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Publishes a map under a filename so a helper that knows only the name can fetch it, or
     * removes the entry when cacheMap is null. A null or empty filename does nothing. Example:
     * putCacheMap("a", m) then putCacheMap("a", null) leaves no entry for "a".
     */
    static public void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map means removal, because the concurrent map cannot store null values.
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been published, or when nothing is
     * stored under the name.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap m = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            m = cacheMaps.get(filename);
        return m;
    }

    /**
     * Turns the map's deletion results into a DELETED broadcast, or into an ERROR broadcast whose
     * message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the service object is constructed. onCreate replaces it with a fresh map if it is
     * null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    // Listener for state changes of the items in the current cache.
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State s) {
            // Any state change marks the cache dirty, so the next saveIfChanged, for example when
            // the last download ends, writes it out.
            lastActivityTime = System.currentTimeMillis();
            // Broadcast the new status
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name and can be rebuilt with CacheItem.State.valueOf.
            broadcast.putExtra("com.example.justinbieberofflinealbums.extra.STATUS", s.name()); // Passes State as String
            broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);
            // Forwarded only when a client listener has been set. Nothing shown sets it, so
            // normally only the broadcast goes out.
            if (clientListener != null)
                clientListener.onStatusChanged(filename, s);
        }
    };

    /**
     * Built once and reused by startDownload and the progress handler, so both update the same
     * notification. The channel id matches the channel created in onCreate. setOnlyAlertOnce keeps
     * the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Does nothing for an empty name, a null map, or a file whose save is already running. The
     * saver intent carries only the filename, so the map is first published in cacheMaps under
     * that name.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Start an AudioCacheSaver to save the map to disk
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
            // Set before the saver starts, so a second request for the same name during the save
            // is ignored. It is cleared when the saver's result broadcast for this name arrives.
            savingFilename = filename;
            // On Android O and later a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves the current map under whatever name is given, not necessarily currentFilename. A
     * SAVE_CACHE intent with an explicit filename therefore writes the current map to that file.
     */
    private void saveCache(String filename) {
        // Only save if there's a filename
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFilename only when isDirty. An empty currentFilename makes startSaver
     * ignore the call.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is absent, under
     * the key "notfound_" plus its name, so mergeAndDelete no longer starts a merge load for it.
     * apply writes in the background. It is static so callers can pass any Context.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used when the helper gives no
     * detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients a download finished, with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action as broadcastError, but it carries a message and puts the item's URI in the
     * FILE extra.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients a cached file was deleted. It uses the same extras as DOWNLOADED.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients a cache file has been loaded or merged into the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance. onUnbind returns true, so later
        // binds go through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create a notification channel for O+. Must be done once per channel, and re-creating one
        // with the same ID has no effect, so we don't have to watch out for its previous existence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // IMPORTANCE_LOW, hidden on the lock screen, with no badge, lights or vibration, keeps
            // download progress quiet.
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally provides a map. This covers a null map or the shared
        // EMPTY instance, which must not receive this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // Attaching the listener makes every item state change update lastActivityTime and send a
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;
        // Register the downloader, saver, loader and updater receivers
        if (downloaderReceiver == null) {
            // The null checks keep each receiver from being registered twice. The downloader
            // receiver handles the five FileDownloader result actions.
            IntentFilter downloaderFilter = new IntentFilter("com.example.justinbieberofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.justinbieberofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.justinbieberofflinealbums.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.justinbieberofflinealbums.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.justinbieberofflinealbums.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            // Saver results arrive under three actions and are matched against savingFilename.
            IntentFilter saverFilter = new IntentFilter("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in progress, so startSaver accepts the
                // first request.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results arrive under four actions, including FILE_NOT_FOUND, which is used by
            // merge loads.
            IntentFilter loaderFilter = new IntentFilter("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // A fresh registration starts with no load in progress, so loadFile accepts the
                // first request.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results arrive under three actions and are keyed by the item URI in the KEY
            // extra.
            IntentFilter updaterFilter = new IntentFilter("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches the service after its map
        // is detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is detached. startSaver publishes the map in cacheMaps, so the
        // saver can still reach it after the field is cleared.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can live on in the static cacheMaps, so its listeners are cleared to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Actions not matched below only keep the service
        // started.
        String action = intent.getAction();
        // START and SET_ITEM need no work here
        if (action.equals("com.example.justinbieberofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED, or with it false, the save runs unconditionally. With it
            // true, the save runs only if isDirty.
            if (!intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.ONLY_IF_CHANGED", false)
                    || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.justinbieberofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
            // Uses the same fallback to currentFilename as SAVE_CACHE. An empty result makes
            // loadFile do nothing.
            loadFile((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                    ? currentFilename : filename);
        } else if (action.equals("com.example.justinbieberofflinealbums.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. The autoplay PendingIntent may be absent.
            startDownload(intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.justinbieberofflinealbums.AudioCache.action.DELETE")) {
            // The return value of deleteItem is not used by this command.
            deleteItem(intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called when no more clients are bound
        return true; // Allow onRebind
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() { /* MAIN THREAD */
        // Called to ask the service to free up memory if at all possible
        super.onLowMemory();
    }

    /*
     * The following methods run in the service's main thread and must be as light as possible.
     */

    public boolean isKnown(String fromUri) {
        // These lookups answer false, "" or CacheItem.empty() when cacheMap is null, as it is
        // after onDestroy.
        return (cacheMap != null) ? cacheMap.isKnown(fromUri) : false;
    }

    public boolean isInCache(String fromUri) {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }

    public String getCachedPath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            // The path is whatever the map returns for the URI. The "" default applies only when
            // there is no map.
            path = cacheMap.getPath(fromUri);
        }
        return path;
    }

    public CacheItem getItem(String fromUri) {
        // CacheItem.empty() keeps callers from needing a null check.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /* END in-thread methods. */

    private boolean isDirty() {
        // Example: activity at 5000 and last save at 4000 gives true. A SAVED broadcast at 6000
        // makes it false until the next status change.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Reacts only to results whose FILENAME equals savingFilename, so results of other saves are
     * ignored. Each of the three outcomes clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    /*
                     * The current saving operation is done. Load any file waiting for it.
                     */
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    // Re-broadcast under the service's own action so clients need not listen to
                    // the saver.
                    broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load, so a later save of the same file is accepted
                    // again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile clears pendingFilename itself when it starts that load. This
                        // line also clears it when loadFile skipped it because that file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a loader for the named file unless that same file is already loading. The loader's
     * result arrives at AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadFile(String filename) { /* MAIN thread */
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                // The queued load is now running, so the queue entry is dropped.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Starts a loader in merge mode for another cache file, whose result mergeLoadedCache folds
     * into the current cache. filename must not be null.
     */
    public void mergeAndDelete(String filename) { /* MAIN thread */
        if (filename.length() > 0) {
            boolean noPlaylistFile = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A file already recorded by markNotFound is not loaded again.
                noPlaylistFile = prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself.
            if (!noPlaylistFile && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.justinbieberofflinealbums.extra.FILENAME", filename);
                intent.putExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // The following methods can indirectly start I/O or new operations
    //////////////////////////////////////////////////////////////////

    public void setCurrentFile(String filename) {
        // filename must not be null, and an empty name does nothing. Choosing the current file
        // again does nothing. With a previous file, the old map is published and saved under the
        // old name, then the new one is made current without merging. With no previous file, the
        // new cache absorbs whatever the unnamed map gathered. Example: current "a",
        // setCurrentFile("b") saves "a" and switches to "b".
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Publishing first lets the saver fetch this map by the old name.
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    // applyDiff true copies entries added before any file was chosen into the map
                    // for this file.
                    setCurrentCache(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null, in which case there is nothing to save or merge.
            setCurrentCache(filename, false);
        }
    }

    public boolean download(String uri) {
        // Shortcut with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * Makes the map published under filename the current one, or creates an empty one and starts
     * loading the file. The listeners move to the new map so status changes and deletions keep
     * reaching this service.
     */
    private void setCurrentCache(String filename, boolean applyDiff) { /* MAIN THREAD */
        AudioCacheMap newc = getCacheMap(filename);
        if (newc != null) { /* cacheMap previously saved */
            /* Restore state listeners and add any additions on cacheMap to this one. */
            newc.listener = cacheListener;
            newc.statusListener = statusListener;
            // Merges only when asked and when the maps differ, so a map never merges into itself.
            if (applyDiff && (cacheMap != null) && (newc != cacheMap)) {
                newc.mergeFrom(cacheMap);
            }
            cacheMap = newc;
        } else { /* cacheMap does not exist yet */
            // The empty map is published before the loader starts. When LOADED arrives for this
            // file, the loader receiver calls setCurrentCache(filename, true), which merges this
            // map into whatever map cacheMaps then holds for the name, if that is a different
            // object.
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        // Updated last, after the map swap, so the receivers' isCurrent checks follow the new map.
        currentFilename = filename;
    }

    /*
     * Asks the AudioCacheUpdater to mark a download as done in the cache file it was started for.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent extras) {
        // All three values must be non-empty, otherwise no updater is started.
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent updaterIntent = new Intent("com.example.justinbieberofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) {
                // The downloader broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                // copied first. The three puts below then override any keys they share.
                updaterIntent.putExtras(extras.getExtras());
            }
            updaterIntent.putExtra("com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.example.justinbieberofflinealbums.extra.KEY", key);
            updaterIntent.putExtra("com.example.justinbieberofflinealbums.extra.PATH", path);
            // Started as a foreground service, so it is bound by the same startForeground rule as
            // the saver.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Handles FileDownloader results. isCurrent is true when the download was started for the
     * cache file now current. Results for other files still update the current map if it knows the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.example.justinbieberofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI");
                // Ignores URIs that belong neither to the current file's download nor to the
                // current map.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isKnown(fromUri))) {
                    // Broadcast 'downloading' status
                    final String toPath = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // Downloads this service did not start are tracked too, so their end removes
                    // them from the set. activeDownloads is not raised here, and the clamp at zero
                    // in the end branches absorbs the decrement.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.example.justinbieberofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        /* Set the item as downloaded */
                        final String toPath = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH");
                        // The item is marked saved before its state changes, so the status
                        // broadcast sent by setState comes after the saved flag is set.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // Start playback if requested
                        final boolean autoPlay = intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException. It is
                                    // swallowed so the download still counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Oops
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isDownloading
                        // reads that set.
                        boolean downloading = isCurrent || isDownloading(fromUri);
                        // Forget the finished download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Nulling the empty set keeps null as the one sign of no tracked
                            // downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the new status
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads give activeDownloads 2. The first end leaves 1
                        // and the service stays in the foreground. The second gives 0, saves if
                        // dirty, and stopForeground(true) removes the notification.
                        if (downloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update the cache file the download was started for
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH");
                        // The download belonged to a cache file that is not current, so the
                        // updater records it in that file. This runs whether or not the current
                        // map knew the URI.
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isKnown(fromUri))) {
                    final long bytesSoFar = intent.getLongExtra("com.example.justinbieberofflinealbums.extra.PROGRESS_BYTES", 0L);
                    final long bytesTotal = intent.getLongExtra("com.example.justinbieberofflinealbums.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.TO_PATH");
                    // Extract relative filename
                    String shortName = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            shortName = toPath.substring(slash + 1);
                        } else {
                            shortName = toPath;
                        }
                    }
                    // Update notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) (bytesTotal), (int) (bytesSoFar), false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                } // else ignore
            } else if ("com.example.justinbieberofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isKnown(fromUri))) {
                    // No AudioCache CANCELLED broadcast is sent here. Clients learn of it through
                    // the STATUS_CHANGE broadcast that setState triggers.
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    // Computed before removal from pendingDownloads, as in the DOWNLOADED branch.
                    boolean downloading = isCurrent || isDownloading(fromUri);
                    // Forget the cancelled download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (downloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isKnown(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    final String errorString = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URI. Without one, the
                    // generic error with an empty FILE extra is sent.
                    if (errorString != null && errorString.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.ERROR_MESSAGE", errorString);
                        broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // The same bookkeeping as the other end states. Each tracked download lowers
                    // activeDownloads once.
                    boolean downloading = isCurrent || isDownloading(fromUri);
                    // Forget the failed download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (downloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * Keeps the URIs of the downloads started by this service, so that the receivers can tell
     * them apart (see isDownloading()).
     */
    private void addPendingDownload(String fromUri) { /* MAIN thread */
        // ArraySet suits the few URIs expected. Adding a URI already present changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>(); /* ... using Android's ArraySet */
        }
        pendingDownloads.add(fromUri);
    }


    /*
     * The main thread may (indirectly) start I/O and new operations whilst in these methods.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) { /* MAIN thread */
        // Is it already downloading?
        boolean success = (isDownloading(fromUri));
        // A URI already tracked counts as success and no second download is started.
        if (success)
            return success;
        // Start cancellable download
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item the map already has is reused only if its file still
            // exists. Example: the map holds the URI but the file was removed, so exists is false
            // and the download below runs again.
            if (!overwrite && cacheMap.contains(fromUri)) {
                // Already downloaded: update the cache and broadcast 'already in cache'
                String toPath = cacheMap.getPath(fromUri);
                boolean exists = (new File(toPath)).exists();
                if (exists) {
                    // READY plus an ALREADY_IN_CACHE broadcast tell clients no download is needed.
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    // Broadcast already downloaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.justinbieberofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                    success = true;
                }
            }
            // With no connection nothing is queued and false is returned, leaving the item state
            // unchanged.
            if (!success && NetworkChecker.isConnected()) {
                // Show the download notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // On-going downloads (not cancellable from the user)
                activeDownloads++;
                // Each start re-posts the foreground notification under the same id, so several
                // downloads share one notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                // Make sure the download directory exists
                (new File(cacheMap.getDirectory())).mkdirs();
                // Add the file to the cache map, but don't yet initiate download
                String tp = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, tp);
                // Use a cancellable file downloader to do the downloading
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. The receiver compares it with
                // currentFilename to set isCurrent.
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The timestamp is sent with every downloader request, including cancellations.
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader gets OVERWRITE false whatever the overwrite argument. That
                // argument only decides whether an existing cached copy is reused above.
                downloaderIntent.putExtra("com.example.justinbieberofflinealbums.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // Lists text/html as an unacceptable MIME type for this download.
                downloaderIntent.putStringArrayListExtra("com.example.justinbieberofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloaderIntent);
                // Track the download as started by this service
                addPendingDownload(fromUri);
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns true as soon as the map contains the URI, even if the path is empty and nothing is
     * removed. A file on disk is deleted in the background by FileDeleter, and the item is updated
     * in the callback. A missing file updates the item at once, with no broadcast.
     */
    public boolean deleteItem(final String fromUri) { /* MAIN thread */
        boolean deleting = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.contains(fromUri)) {
                deleting = true;
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        FileDeleter fd = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Saved is cleared and the state reset to READY so the item
                                    // can be downloaded again.
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fd.execute(path);
                    } else {
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                    }
                }
            }
        }
        return deleting;
    }

    public void cancelDownload(String fromUri) { /* MAIN thread */
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a
            // FileDownloader CANCELLED broadcast.
            CacheItem.State s = cacheMap.getState(fromUri);
            if (s == CacheItem.State.QUEUED || s == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.example.justinbieberofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.justinbieberofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.justinbieberofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                // Sends currentFilename so the cancellation result is matched the same way as
                // download results.
                intent.putExtra("com.example.justinbieberofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    boolean isDownloading(String fromUri) {
        // True only for URIs in pendingDownloads, which startDownload and DOWNLOADING broadcasts
        // add to and the end branches remove from.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public void setItemState(String fromUri, CacheItem.State s) {
        // These setters do nothing when there is no map. Otherwise they update the item through
        // the map, whose status listener broadcasts any state change.
        if (cacheMap != null) {
            cacheMap.setState(fromUri, s);
        }
    }

    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setItemSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }

    /*
     * Makes a cache loaded for merging the current one: the current cache is merged into it,
     * and its file is deleted and remembered as not found.
     */
    private boolean mergeLoadedCache(String filename) { /* MAIN thread */
        // Returns false for an empty name, the current file, or a name with no published map.
        // Otherwise the loaded map absorbs the current one and becomes current under
        // currentFilename. Its file is deleted, its name is marked not found, and its table entry
        // is removed. Example: current "a" merging "b" leaves one map stored as "a", with "b"
        // gone.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loaded = getCacheMap(filename);
            if (loaded != null) {
                loaded.listener = cacheListener;
                loaded.statusListener = statusListener;
                if (loaded != cacheMap && cacheMap != null) {
                    loaded.mergeFrom(cacheMap);
                }
                cacheMap = loaded;
                // Stored under the current name so a later save writes the merged data there. An
                // empty currentFilename makes putCacheMap ignore it.
                putCacheMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name in the app's private files directory.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // Nothing to do once the merged file is deleted
                        }
                    }).execute(absolutePath);
                }
                // Marked even when the file was already gone, so mergeAndDelete skips this name
                // from now on.
                markNotFound(this, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles loader results for normal loads and merge loads. Merge results are told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver { /* MAIN thread */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE", false)) {
                        // The timestamp and LOADED broadcast follow only a merge that actually
                        // happened.
                        if (mergeLoadedCache(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            /* Broadcast everything */
                            broadcastLoaded(filename);
                        }
                    } else { /* 'Normal' mode of operation */
                        // A normal load that is no longer for the current file is dropped.
                        // Example: the user switched from "a" to "b" while "a" was loading, so its
                        // LOADED result changes nothing.
                        if (filename.equals(currentFilename)) {
                            // applyDiff true merges entries gathered in the placeholder map during
                            // the load.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            lastActivityTime = System.currentTimeMillis();
                            /* Broadcast everything */
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                // For a merge, a missing file is recorded so it is not tried again. For a normal
                // load, only the file being loaded raises an error.
                if (intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.FILENAME");
                // Failed merge loads are ignored, with no broadcast and no state change.
                if (!intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate registers them, and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles updater results for downloads written into a cache file that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.PATH");
                    // Start playback if requested
                    final boolean autoPlay = intent.getBooleanExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.justinbieberofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Oops
                            }
                        }
                    }
                    // Check whether the download was started by this service
                    if (isDownloading(fromUri)) {
                        // Forget the finished download
                        if (pendingDownloads != null) {
                            // A download reaching here is still tracked only if the downloader's
                            // DOWNLOADED branch did not remove it, because the current map did not
                            // know the URI. So each tracked download lowers activeDownloads once.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the new status
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Untracked downloads still get a DOWNLOADED broadcast, without touching
                        // the foreground count.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only if it was previously downloading
                    if (isDownloading(fromUri)) {
                        // Forget the cancelled download
                        if (pendingDownloads != null) {
                            // Only downloads still tracked are counted down, as in the SAVED
                            // branch.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.justinbieberofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.justinbieberofflinealbums.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    // Forget the failed download
                    if (pendingDownloads != null) {
                        // Same bookkeeping as a cancellation. No error broadcast is sent for a
                        // failed update.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
