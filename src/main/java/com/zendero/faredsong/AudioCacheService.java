/*
 * Keeps the active audio download cache map in a bound and started Android service, hands disk
 * saves, disk loads and downloads to separate background services, and turns their local
 * broadcasts into its own cache broadcasts. Requests arrive through onStartCommand actions or
 * direct calls such as download, deleteItem, loadCache and saveCache. They change item states in
 * cacheMap, start the worker services, and for downloads raise a foreground notification. The four
 * inner receivers, registered in onCreate, read the workers' results. They update the map,
 * pendingDownloads and activeDownloads, and when activeDownloads reaches zero they save the cache
 * if it changed and leave the foreground. The broadcast helpers use localBroadcast, which is
 * assigned in onCreate, and onDestroy unregisters the receivers before it saves and detaches the
 * map.
 */
package com.zendero.faredsong;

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

/**
 * Item queries from AudioCacheApi are delegated to cacheMap. Receivers registered through
 * LocalBroadcastManager are called on the main thread, so the receivers and the start commands
 * change these fields from the same thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of caches
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them can work before onCreate has run.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Optional outside listener. cacheStatusListener calls it after sending its STATUS_CHANGE
     * broadcast, but only when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Default maximum cache size
     *
     * @return Default maximum cache size
     */
    static int defaultCacheSize() {
        // Passed as the first constructor argument of each AudioCacheMap that this service
        // creates.
        return 1024;
    }

    /**
     * Register the cache under the name of its file. A null cache removes the
     * entry.
     *
     * @param fileName Name of the file associated with this cache.
     * @param cache    Cache associated with file.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are dropped here. ConcurrentHashMap rejects null keys, and an empty
        // name is never stored, so findCache can return null for it without a lookup.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The registry is created lazily on the first valid registration.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            // A null cache removes the entry instead of storing it, because ConcurrentHashMap also
            // rejects null values.
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Find a registered cache object based on loaded file name
     *
     * @param fileName File associated with the cache
     * @return Matching cache object or null if none was found
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap cache = null;
        // Returns null for a null or empty name, before any cache has been registered, and for a
        // name that is not registered.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(fileName);
        }
        return cache;
    }

    /**
     * Writes true under the key "notfound_" followed by the file name into the private
     * "AudioCacheService" preferences. For example, a file named songs.cache gives the key
     * notfound_songs.cache. The loader receiver calls it for merge-and-delete loads, both after a
     * merge and when the file was not found.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences cache = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (cache == null) {
            return;
        }
        SharedPreferences.Editor editor = cache.edit();
        if (editor == null) {
            return;
        }
        String notfound = "notfound_" + fileName;
        editor.putBoolean(notfound, true);
        // apply() writes the preference in the background, so the receiver that called this is not
        // blocked by disk I/O.
        editor.apply();
    }

    /**
     * Currently loaded file name
     */
    String currentFileName = "";
    /**
     * Name of the save in progress. startSaver refuses a second save of the same name while it is
     * set. The saver receiver accepts only end broadcasts that carry this name and clears it
     * afterwards. onCreate and onDestroy also reset it to "".
     */
    private String savingFileName;
    /**
     * Name of the load in progress. loadCache ignores a repeated request for the same name, and
     * the loader receiver clears it when that load ends, is cancelled or fails.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the running save has finished
     */
    private String queuedLoadFileName = "";

    /**
     * Times of the last change and the last save of the cache
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Used by the PROGRESS handler to replace the download notification in place under
     * R.id.audio_download_notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so the foreground start and every
     * progress update change the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs of downloads that were started or reported as DOWNLOADING. It is reset to null
     * whenever it becomes empty, so isPending and every remover check it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by showForeground and lowered by the end broadcasts of tracked downloads, clamped at
     * zero. When it reaches zero the service saves a changed cache and removes the notification.
     */
    private int activeDownloads;

    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy. A null value means the receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Count an active download and show the foreground notification
     */
    private void showForeground(Notification notification) {
        // Every call uses the same notification id. A second concurrent download therefore updates
        // the existing foreground notification instead of adding one, while the counter still
        // records two starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Start the saver service to save the cache to disk.
     *
     * @param fileName File associated with the cache
     * @param cache    Cache to be saved
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // Only a second save under the same name is refused. A different name starts another
        // saver, and savingFileName then points to the newer save, so the saver receiver accepts
        // only that save's end broadcast.
        if (fileName == null || fileName.length() <= 0 || cache == null
                || fileName.equals(savingFileName)) {
            // nothing to save
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Only the file name goes into the intent, so the map is registered under that name before
        // the saver starts.
        registerCache(fileName, cache);
        saverIntent.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        savingFileName = fileName;
        // startForegroundService is used here instead of startService. On Android O and later the
        // started service must then call startForeground promptly.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Save the current cache to disk
     *
     * @param fileName File associated with cache
     */
    final void saveCache(String fileName) {
        // Saves whatever map is current under the given name, even when that name differs from
        // currentFileName.
        startSaver(fileName, cacheMap);
    }

    /**
     * Save cache if there are unsaved changes.
     */
    private void saveIfChanged() {
        // The changed check runs first, and the save uses currentFileName. If that name is already
        // being saved, startSaver skips it.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Start loading a cache from disk.
     *
     * @param fileName File associated with the cache to load.
     */
    final void loadCache(String fileName) {
        // A repeated request for the file already loading is ignored, which keeps the loader from
        // being started twice for one name.
        if (fileName == null || fileName.length() <= 0
                || fileName.equals(loadingFileName)) {
            // nothing to load
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // The loader is started with plain startService, unlike the saver, which is started as a
        // foreground service.
        startService(loaderIntent);
        // Clearing the queued name stops the saver receiver from starting this same load again
        // when a save ends.
        if (fileName.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }

    /**
     * Sent by download when the item is already cached and its file exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendero.faredsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader receiver and the updater receiver. Listeners get the source URI
     * and the path where the file was written.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendero.faredsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries only the cache file name. The loader receiver sends it after a merge-and-delete load
     * and after the current cache finishes loading.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service adopts. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose message is built from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String fromUri, final String toPath, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Java runs field initializers in textual order, so deleteListener, declared above, is already
     * set when this map is built. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Used for deletes reported by the map and for deletes done by deleteItem's background task.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendero.faredsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * This error carries an empty FILE extra and no message, so listeners cannot tie it to one
     * item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it names the failing item in FILE and includes a readable message.
     */
    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zendero.faredsong.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads. It carries the cache file name, not an item
     * URI.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.faredsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater than, so a change and a save stamped in the same
        // millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null-safe on both sides. It returns false once pendingDownloads has been reset to null after
     * the last removal.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate. setOnlyAlertOnce
     * stops the frequent progress updates from alerting again, and setOngoing keeps the user from
     * swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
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
     * ArraySet ignores duplicates. A URI added first by download and again by the DOWNLOADING
     * handler is therefore stored once, and one removal clears it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Attached to the current map. Each item status change marks the cache as changed, is
     * broadcast as STATUS_CHANGE with the enum constant's name, and is then passed to the outside
     * listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChange(String fromUri, CacheItem.State status) {
            // This timestamp keeps hasUnsavedChanges true until the next successful save, which is
            // how the later saveIfChanged calls find work to do.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zendero.faredsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zendero.faredsong.extra.STATUS", status.name());
            intent.putExtra("com.zendero.faredsong.extra.FILE", fromUri);
            localBroadcast.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChange(fromUri, status);
            }
        }
    };

    /**
     * Looks up the name in the registry. An unknown name gets a fresh empty map, which is
     * registered and then loaded from disk. A known name has its map adopted, gets this service's
     * listeners attached, and when merge is true first takes in the entries of the map that was
     * current.
     */
    final void switchCache(String newCacheFileName, boolean merge) {
        AudioCacheMap newCache = findCache(newCacheFileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            // The map is registered before the load starts. A later switchCache for the same name,
            // such as the one made on LOADED, then finds this map instead of creating another one.
            registerCache(newCacheFileName, cacheMap);
            // start loading the cache from disk
            loadCache(newCacheFileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // The merge is skipped when the registered map is already current, so a map is never
            // merged into itself.
            if (merge && cacheMap != null && newCache != cacheMap) {
                // merge currently loaded cache into the new cache
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // currentFileName is updated in both branches, so later downloads are tagged with the new
        // cache name.
        currentFileName = newCacheFileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the receiver registrations below and every broadcast helper
        // depend on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onwards. On older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so a
            // stream of download progress updates stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the static AudioCacheMap.emptyMap instance, is replaced with a fresh
        // map, so that the status listener below is not attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The map created by the field initializer has no status listener until this line, so
        // status changes before onCreate are not broadcast.
        cacheMap.statusListener = cacheStatusListener;

        // set up downloader file receiver
        if (downloaderReceiver == null) {
            // The filter covers five FileDownloader actions, all in the default category that the
            // downloader's broadcasts are expected to carry.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.zendero.faredsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zendero.faredsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zendero.faredsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zendero.faredsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zendero.faredsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The null checks around creation make repeated onCreate work register each receiver
            // at most once.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }
        // set up audio cache receivers
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.zendero.faredsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zendero.faredsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zendero.faredsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Reset together with registration, so startSaver's equality check and the saver
                // receiver's name matching start from an empty name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.zendero.faredsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zendero.faredsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zendero.faredsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zendero.faredsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // Reset here for the same reason, so loadCache's repeat check does not compare
                // against a stale name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.zendero.faredsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zendero.faredsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zendero.faredsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // The updater reports on cache files other than the current one, which the
                // DOWNLOADED handler hands to it.
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry one of the action strings tested below. An
        // unrecognised action reaches the return without doing anything.
        final String action = intent.getAction();
        // START only gets the service created and running. onCreate has already set up the
        // channel, the map and the receivers.
        if (action.equals("com.zendero.faredsong.AudioCache.action.START")) {
            // no action needed
        } else if (action.equals("com.zendero.faredsong.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
            // With no FILENAME extra, the save uses the current cache name. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zendero.faredsong.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, a cache whose last change
            // is older than its last save is skipped.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.zendero.faredsong.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
            // The same fallback as for saving: an empty request reloads the current cache file,
            // unless that file is already loading.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.zendero.faredsong.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.zendero.faredsong.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras are passed as they are to
            // download, which forwards the autoplay values to the downloader.
            final String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.zendero.faredsong.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zendero.faredsong.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendero.faredsong.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zendero.faredsong.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * download was started. It returns false when there is no map, when the URI is null or empty,
     * or when external storage is unavailable.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI that is already pending counts as handled, so a second request neither starts
        // another download nor raises activeDownloads again.
        if(isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE, with no download. If the file is missing, the code falls through
            // to a fresh download.
            if (!overwrite) {
                if (cacheMap.hasItem(fromUri)) {
                    // check if file exists if cache item refers to the file
                    String path = cacheMap.getItemPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // file exists, return as downloaded and set ready
                        cacheMap.setItemStatus(fromUri, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }
            // Only while external storage is available is the item queued and its directory
            // created. Otherwise the method returns false and the item keeps its state.
            if (ExternalStorage.isAvailable()) {
                cacheMap.setItemStatus(fromUri, CacheItem.State.QUEUED);
                File dir = new File(cacheMap.getCachePath());
                // mkdirs creates the cache directory and any missing parents. When the directory
                // already exists it returns false, which is harmless here.
                dir.mkdirs();
                String tempPath = cacheMap.getItemTempPath(fromUri);
                // The item now points to its temporary path, and TO_PATH is read back from the map
                // after this call, so the downloader writes to that path.
                cacheMap.setItemPath(fromUri, tempPath);
                Intent downloadIntent = new Intent(
                        AudioCacheService.this,
                        FileDownloader.class
                );
                downloadIntent.putExtra("com.zendero.faredsong.extra.FROM_URI", fromUri);
                downloadIntent
                        .putExtra(
                                "com.zendero.faredsong.extra.TO_PATH",
                                cacheMap.getItemPath(fromUri));
                downloadIntent
                        .putExtra("com.zendero.faredsong.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent
                        .putExtra("com.zendero.faredsong.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is current now. If the active cache
                // changes before the download ends, its broadcasts carry the old name and take the
                // other-cache path in the receiver.
                downloadIntent
                        .putExtra("com.zendero.faredsong.extra.AUDIO_CACHE_FILENAME",
                                currentFileName);
                downloadIntent
                        .putExtra("com.zendero.faredsong.extra.TIMESTAMP",
                                System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.zendero.faredsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the existing-file check above is skipped.
                downloadIntent.putExtra("com.zendero.faredsong.extra.OVERWRITE", false);
                // Tells the downloader which content types it should not accept for this audio
                // download. The list holds only text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent
                        .putStringArrayListExtra(
                                "com.zendero.faredsong.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptable);
                // Raised only for a download that starts, since only its end lowers the count.
                showForeground(getNotificationBuilder().setContentText("").build());
                // Foreground is raised before the downloader starts, and the URI is added to
                // pendingDownloads right after. A repeated request for the same URI then returns
                // early at the isPending check.
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain request: the cached file is kept, there is no autoplay and no pending intent.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns an empty string once onDestroy has set cacheMap to null.
     */
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Returns false for an invalid URI, for unavailable storage or for an unknown item. Otherwise
     * it returns true at once, even when there is no path, so true does not mean the file was
     * deleted.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0
                || !ExternalStorage.isAvailable() || !cacheMap.hasItem(fromUri)) {
            return false;
        }
        final String path = cacheMap.getItemPath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // delete file in background
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                        if (result) {
                            // delete successful
                            cacheMap.setItemFlag(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.State.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            // error deleting file
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // in cache but file not found? reset to READY
                cacheMap.setItemFlag(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * This accessor and the ones below delegate to cacheMap. Once onDestroy has set the map to
     * null, they return empty values or do nothing.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(fromUri);
        }
        return "";
    }

    public final void setItemFlag(String fromUri, boolean flagged) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromUri, flagged);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    public final void setItemState(String fromUri, int size, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public void onLowMemory() {
        // Passed straight to the base class. The cache map is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the base class behaviour runs. Downloads that are running keep going after the task
        // is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast changes the map or the counters
        // while the service shuts down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must start before cacheMap is set to null, because startSaver registers and
        // saves that map.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached because the map may stay in the static registry after
            // this service is gone. Later changes to it then no longer reach this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Reacts only to broadcasts for the save named in savingFileName. Each outcome, saved,
     * cancelled or failed, clears that name and then starts a load that was queued during the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zendero.faredsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                if(fileName != null
                        && fileName.equals(savingFileName)) {
                    // Recording the save time clears hasUnsavedChanges for every change made
                    // before this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.zendero.faredsong.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(saveIntent);
                    savingFileName = "";
                    // A queued load starts only after savingFileName has been cleared and the save
                    // has ended, so the load does not overlap the save.
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                if(fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                if(fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load results. MERGE_AND_DELETE loads are merged into the active cache and their
     * files are removed. A normal load counts only when it is for the current file, and failures
     * are reported only for the file that is currently loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zendero.faredsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.zendero.faredsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Example: the current cache is "main", and LOADED arrives for "import" with
                    // this flag. The registered "import" map takes in "main", becomes active and
                    // is registered as "main". Then the import file is deleted, "notfound_import"
                    // is recorded, and the "import" registry entry is removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zendero.faredsong.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean deleteCache = false;
                        // indicates cache is to be merged into main cache
                        // and deleted once merged.
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            // use the registered cache loaded for this file
                            AudioCacheMap tmpCache = findCache(fileName);
                            // If no map was registered for the loaded name, nothing is merged and
                            // no LOADED broadcast is sent.
                            if (tmpCache != null) {
                                // configure and switch to the cache (and
                                // merge any current cache if needed)
                                tmpCache.deleteListener = deleteListener;
                                tmpCache.statusListener = cacheStatusListener;
                                if (tmpCache != cacheMap && cacheMap != null) {
                                    // merge current cache into the newly loaded
                                    tmpCache.mergeFrom(cacheMap);
                                }
                                cacheMap = tmpCache;
                                // Registering under the current name replaces the old map for that
                                // name, so later lookups of currentFileName return the merged map.
                                registerCache(currentFileName, cacheMap);
                                // the newly loaded cache is now the active cache
                                File cacheFile = getFileStreamPath(fileName);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // delete the cache file in background
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // nothing to do here
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // mark the merged cache file as not found
                                markNotFound(AudioCacheService.this, fileName);
                                // remove the merged cache map from the registry
                                if (fileName != null && fileName.length() > 0
                                        && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                deleteCache = true;
                            }
                        }
                        // Only a completed merge marks the cache as changed and sends LOADED. The
                        // branch then returns without clearing loadingFileName.
                        if(deleteCache) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map registered under this name and merges into it the map
                        // that was current, if the two differ.
                        switchCache(fileName, true);
                        // do not reload if it is already load queued
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        // The change mark means a later saveIfChanged writes the merged result
                        // back to disk.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                // Only the load in progress can be cancelled here. A stale cancellation for
                // another name is dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.zendero.faredsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                // A missing file for a merge load is only recorded in preferences and sends no
                // error. For a normal load, the error is sent only if that file is the one
                // currently loading.
                if (intent.getBooleanExtra("com.zendero.faredsong.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
                // Errors from merge loads are ignored. A normal load's error is reported only when
                // it matches loadingFileName, which is then cleared.
                if (!intent.getBooleanExtra("com.zendero.faredsong.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks the downloader's results. An event is accepted when it is tagged with the current
     * cache or when the current map already contains the URI. Its end states count down
     * activeDownloads for tracked downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.zendero.faredsong.extra.AUDIO_CACHE_FILENAME");
            // forCurrentCache is true when the download's AUDIO_CACHE_FILENAME equals
            // currentFileName. Downloads tagged with another cache file leave it false.
            boolean forCurrentCache = fileName != null && fileName
                    .equals(currentFileName);
            if ("com.zendero.faredsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.zendero.faredsong.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.State.DOWNLOADING);
                    // Only pendingDownloads grows here. activeDownloads is raised only by
                    // showForeground, so a URI added at this point is pending without having
                    // raised the count.
                    addPendingDownload(fromUri);
                    // broadcast the downloading url
                    Intent downloadingIntent = new Intent();
                    downloadingIntent
                            .setAction("com.zendero.faredsong.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zendero.faredsong.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.zendero.faredsong.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.zendero.faredsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // only if the download belongs to the current cache or
                    // the cache contains the element
                    if (forCurrentCache || cacheMap.containsItem(fromUri)) {
                        String tmpPath = intent
                                .getStringExtra("com.zendero.faredsong.extra.TO_PATH");
                        // The item is flagged and marked DOWNLOADED before any autoplay starts and
                        // before the DOWNLOADED broadcast is sent.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zendero.faredsong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendero.faredsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send() throws CanceledException when the pending intent's
                                    // target has been cancelled. The exception is ignored, so the
                                    // download is still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }
                        boolean trackedDownload = false;
                        // Tracking is decided before the URI is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        if(forCurrentCache || isPending(fromUri)) {
                            trackedDownload = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, tmpPath);
                        if (trackedDownload) {
                            // Example: two downloads started give a count of 2. The first
                            // completion brings it to 1 and the notification stays. The second
                            // brings it to 0, which saves a changed cache and then stops the
                            // foreground with the notification removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // notification goes away
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache is handed to AudioCacheUpdater so that
                    // cache's file records it. This branch runs even when the current map also
                    // contains the URI and was updated above.
                    if (!forCurrentCache) {
                        // update the cache that the url was downloaded
                        String tmpPath = intent
                                .getStringExtra("com.zendero.faredsong.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && tmpPath != null && tmpPath.length() > 0) {
                            // The original extras are copied and then given explicit cache name,
                            // KEY and PATH values, so the updater's SAVED reply carries the
                            // AUTOPLAY extras and the KEY that the updater receiver reads.
                            Intent saveIntent = new Intent(
                                    "com.zendero.faredsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if(intent != null) {
                                saveIntent.putExtras(intent.getExtras());
                            }
                            saveIntent.putExtra(
                                    "com.zendero.faredsong.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            saveIntent
                                    .putExtra(
                                            "com.zendero.faredsong.extra.KEY",
                                            fromUri);
                            saveIntent.putExtra(
                                    "com.zendero.faredsong.extra.PATH",
                                    tmpPath);
                            // Started as a foreground service, as the saver is, since the update
                            // may outlive this receiver call.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);

                        }
                    }
                }
            } else if ("com.zendero.faredsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification text and bar. It does not change any item
                // state.
                final String fromUri = intent
                        .getStringExtra("com.zendero.faredsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cacheMap.containsItem(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.zendero.faredsong.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.zendero.faredsong.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zendero.faredsong.extra.TO_PATH");
                    String displayName = "";
                    // Example: "/storage/music/track.mp3" shows as "track.mp3". A path with only
                    // backslashes is split at the last backslash, and a path without separators is
                    // shown whole.
                    if (path != null) {
                        displayName = path;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = displayName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = displayName.substring(pos + 1);
                        }
                    }
                    // update notification
                    Notification notification = getNotificationBuilder().setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The update is posted under the foreground notification's id, so it replaces
                    // the download notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.zendero.faredsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.zendero.faredsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cacheMap.containsItem(fromUri))) {
                    // The same count-down as for a finished download, but the item becomes
                    // CANCELLED, and no autoplay or downloaded broadcast happens.
                    cacheMap.setItemStatus(fromUri, CacheItem.State.CANCELLED);
                    boolean trackedDownload = false;
                    if (forCurrentCache || isPending(fromUri)) {
                        trackedDownload = true;
                    }
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (trackedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // notification goes away
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zendero.faredsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.zendero.faredsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cacheMap.containsItem(fromUri))) {
                    // The downloader's message is forwarded when it is present. Otherwise the
                    // generic error without a file is sent.
                    cacheMap.setItemStatus(fromUri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.zendero.faredsong.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean trackedDownload = false;
                    if(forCurrentCache || isPending(fromUri)) {
                        trackedDownload = true;
                    }
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (trackedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // notification goes away
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. Only a URI
     * still found in pendingDownloads counts down activeDownloads. Being tagged with the current
     * cache plays no part here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zendero.faredsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String tmpPath = intent.getStringExtra("com.zendero.faredsong.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zendero.faredsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendero.faredsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }
                    // Example: a download starts for cache "a", then the active cache becomes "b",
                    // which does not contain the URI. The DOWNLOADED handler skips its count-down
                    // and leaves the URI pending. This SAVED reply then finds it pending and
                    // lowers the count.
                    boolean trackedDownload = false;
                    if(isPending(fromUri)) {
                        trackedDownload = true;
                    }
                    if(trackedDownload) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // The DOWNLOADED broadcast is sent whether or not the URI was tracked, using
                    // the PATH that the downloader receiver copied in.
                    broadcastDownloaded(fromUri, tmpPath);
                    if(trackedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // notification goes away
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update sends no broadcast. It only clears the pending
                    // entry and lowers the count, and only for a URI that is still pending.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // notification goes away
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zendero.faredsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // The same bookkeeping as for a cancelled update. Without it, a failed update
                    // for a pending URI would keep the service in the foreground.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // notification goes away
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
