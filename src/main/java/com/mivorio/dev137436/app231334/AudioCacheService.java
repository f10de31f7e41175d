/*
 * Keeps a map from download keys to cached audio files for one "current" cache file, and works
 * with helper services through intents and in-process broadcasts. download() queues a job with
 * FileDownloader and holds the service in the foreground with a progress notification.
 * FileDownloaderReceiver updates the map as the job reports back. A completion that belongs to
 * another cache file goes to AudioCacheUpdater, and its answer comes back to
 * AudioCacheUpdaterReceiver. The static cacheMaps registry exposes maps by file name to
 * AudioCacheSaver and AudioCacheLoader jobs. Each status change in the current map stamps
 * lastChangeTime, which saveIfChanged() compares against the start time of the last finished save.
 * onCreate registers the four receivers and onDestroy unregisters them before a final save.
 */
package com.mivorio.dev137436.app231334;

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

import com.mivorio.dev137436.app231334.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements BackgroundTask {
    /**
     * Static registry keyed by cache file name, shared by every instance and reachable through
     * getCacheMap. It is created lazily on the first put. ConcurrentHashMap rejects null keys and
     * values, which is why putCacheMap checks both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty fileName is ignored. A null map removes the entry for that name, so
     * putCacheMap("a", null) unregisters "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                }
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing was ever registered, so callers must handle
     * null.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) return cacheMaps.get(fileName);
        return null;
    }


    /**
     * An empty name means no file has been chosen yet. switchFile then carries the entries
     * gathered so far into the first file it switches to.
     */
    private String currentFileName = "";
    /**
     * Names of the save and the load that are in progress. startSaving and loadFile refuse to
     * start a second job for the same name, and the receivers reset these to "" when a job ends.
     */
    private String savingFileName, loadingFileName;
    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
     * the localized unable_to_delete_file message with the path.
     */
    private AudioCacheMap.FileDeleteCallback mapDeleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorBroadcastWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction so a map exists before onCreate. onCreate replaces it only when it is
     * null or the EMPTY sentinel.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusCallback statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader whose outcome has not been handled. The field is set back to
     * null whenever it empties, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads this service counts as running. Each decrement clamps at zero, and
     * reaching zero triggers saveIfChanged() and stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Each status change stamps lastChangeTime, so isChangedSinceSave() stays true until a save
     * that started after the change has finished. The change is then broadcast and forwarded to
     * statusListener when one is set.
     */
    private StatusCallback mapStatusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChangeBroadcast(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Starts a save of the current file only when some status changed after the start of the last
     * finished save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Stores "notfound_" + fileName = true in the service's private preferences. mergeAndDelete
     * reads this flag and no longer sends the loader for that name. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();

                if (e != null) {
                    e.putBoolean(KEY_PREFIX_NOT_FOUND + fileName, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Registers the map under fileName before starting the saver, so the map can be found by that
     * name while the job runs. A second request for a name that is already saving is dropped until
     * the saver's broadcast clears savingFileName.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);

            intent.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the job starts. On SAVED this value becomes lastSaveTime, so only
            // changes stamped before this moment count as saved.
            savingStartTime = System.currentTimeMillis();

            // Goes through ContextCompat so the saver is started as a foreground service on
            // Android O and later, and as a plain service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches the current map to the one registered for fileName. With none registered, a new
     * map is installed and filled asynchronously by the loader. With copyCache set, entries from
     * the map being replaced are merged into the target first.
     */
    private void setCurrentFile(String fileName, boolean copyCache) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            AudioCacheMap previous = cache;
            // The fresh map replaces the current one at once, and the loader fills the registered
            // instance later. Until then, lookups see only the merged entries.
            cache = new AudioCacheMap(mapDeleteListener);
            if (copyCache && previous != null) cache.mergeFrom(previous);
            cache.statusCallback = mapStatusListener;
            putCacheMap(fileName, cache);
            // Does nothing if this name is already loading, so repeated switches to the same
            // unloaded file start one load.
            loadFile(fileName);
        }
        else {
            // A registered map may have no callbacks or callbacks from another instance, so both
            // are pointed at this service before it becomes current.
            map.deleteCallback = mapDeleteListener;
            map.statusCallback = mapStatusListener;
            // The map != cache check stops a map from merging into itself when it is already
            // current.
            if (copyCache && cache != null && map != cache) map.mergeFrom(cache);
            cache = map;
        }
        // Set last in both branches. The loader and downloader receivers compare incoming file
        // names against this value.
        currentFileName = fileName;
    }

    /**
     * Milliseconds from System.currentTimeMillis(). All three start at 0, so isChangedSinceSave()
     * is false until the first status change.
     */
    private long lastChangeTime, lastSaveTime, savingStartTime;

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. download() and the PROGRESS handler change only the text and progress
     * bar, and post under the same id, so one notification is updated in place.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet ignores duplicates, so a URI added twice is still cleared by a single removal.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String KEY_PREFIX_NOT_FOUND = "notfound_";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Returns "" rather than null when no map is present.
     */
    public String getFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }

    public boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public boolean hasItem(String key) {
        return cache != null && cache.hasItem(key);
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present, for example after
     * onDestroy.
     */
    public CacheItem getItem(String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }

    public void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    /**
     * Returns false for no map, an empty key, no connectivity or a key that is not cached. For a
     * cached key whose file exists, it returns true at once and reports the real outcome later
     * through the callback. If the file is already gone, the entry is marked unsaved and READY
     * without any DELETED broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !ConnectivityChecker.isAvailable()) {
            return false;
        }

        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);

            if (path != null && path.length() > 0) {
                final File f = new File(path);

                if (f.exists()) {
                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setSaved(key, false);
                                cache.setStatus(key, CacheState.READY);
                                sendDeletedBroadcast(key, path);
                            }
                            else {
                                sendErrorBroadcastWithMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                    return true;
                }

                cache.setSaved(key, false);
                cache.setStatus(key, CacheState.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public void setStatus(String key, CacheState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public void setSaved(String key, boolean isSaved) {
        if (cache != null) cache.setSaved(key, isSaved);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The downloader answers with a CANCELLED
     * broadcast, which FileDownloaderReceiver uses to update the entry and the counters.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app231334.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app231334.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app231334.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when the cached file already exists (announced
     * as ALREADY_IN_CACHE), or when a job was sent. It returns false for a bad URI, no map or no
     * connectivity. Only the last success case increments activeDownloads.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI is neither queued again nor counted twice in activeDownloads, and
        // the foreground state is not touched.
        if (isPending(fromUri)) return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Entering the foreground before any early return keeps startForegroundService callers
        // within the platform's required time to show a notification. An early return leaves it
        // again unless other downloads are running.
        startForeground(R.id.audio_download_notification, notification);

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            if (activeDownloads <= 0) stopForeground(true);
            return false;
        }

        // An entry marked cached whose file has disappeared falls through and is downloaded again
        // into a newly created path.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheState.READY);

                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app231334.extra.TO_PATH", path);

                localBroadcastManager.sendBroadcast(intent);
                if (activeDownloads <= 0) stopForeground(true);
                return true;
            }
        }

        if (!ConnectivityChecker.isAvailable()) {
            if (activeDownloads <= 0) stopForeground(true);
            return false;
        }

        // Incremented only when a job is actually sent. The receivers decrement once per URI
        // leaving pendingDownloads, or per finished job tagged with the current file.
        ++activeDownloads;

        cache.setStatus(fromUri, CacheState.QUEUED);

        File audioDir = new File(cache.getDirectory());

        // The result of mkdirs() is not checked. It is false when the directory already exists,
        // which is the usual case after the first download.
        audioDir.mkdirs();

        // The created path is stored in the entry and then read back, so the downloader writes to
        // exactly the path the map reports.
        String path = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, path);
        path = cache.getFilePath(fromUri);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.TO_PATH", path);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", autoplay);
        // Tags the job with the cache file current at queue time. If the service switches files
        // before completion, the receiver sees a different name and hands the result to
        // AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev137436.app231334.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev137436.app231334.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Added after the job is started. isPending stays true until a completion, cancellation or
        // error broadcast removes the URI.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Ignores an empty name and a switch to the current name. With a named current file, its map
     * is registered and saved before switching without copying. With no named current file, the
     * unnamed entries are merged into the target. With no map at all, it switches without copying.
     * Example: current "" with entries, switchFile("a") calls setCurrentFile("a", true).
     */
    public void switchFile(String fileName) {
        if (fileName.length() <= 0) return;

        if (cache != null) {
            if (fileName.equals(currentFileName)) return;

            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, this.cache);

                saveCache(currentFileName);
            }
            else {
                setCurrentFile(fileName, true);
                return;
            }
        }

        setCurrentFile(fileName, false);
    }

    /**
     * Asks the loader to load fileName in merge-and-delete mode. The request is skipped if that
     * name is flagged not found or is the current file. AudioCacheLoaderReceiver merges the
     * current entries into the loaded map, makes it current and deletes the source file.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

                if (sp != null) {
                    // The flag was written by markNotFound after an earlier merge or a
                    // FILE_NOT_FOUND answer, so such a name is never sent to the loader again.
                    notFound = sp.getBoolean(KEY_PREFIX_NOT_FOUND + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev137436.app231334.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns early for an empty name or one already loading. loadingFileName blocks repeats until
     * a CANCELLED, FILE_NOT_FOUND, ERROR or LOADED broadcast for the current file clears it.
     */
    void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        // A load that starts directly also satisfies a deferred request for the same file, so the
        // saver receiver does not start it again.
        if (fileName.equals(nextFileName)) nextFileName = "";
    }

    /**
     * Each send method below posts through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process receive them. onCreate must have set
     * localBroadcastManager first.
     */
    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message: FILE is an empty string and ERROR_MESSAGE is absent, so receivers
     * cannot tell which item failed.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorBroadcastWithMessage(String fileName, String message) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name() string under the STATUS extra.
     */
    final void sendStatusChangeBroadcast(String filename, CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app231334.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app231334.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, giving clients direct calls to the
        // public methods.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives ConnectivityChecker a context before download() and deleteCachedFile() call
        // isAvailable().
        ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // A notification channel is required from Android O on. Low importance keeps the download
        // notification silent, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapDeleteListener);

        // The map built at construction had no status callback, so it is attached here. Without
        // it, changes would neither broadcast nor stamp lastChangeTime.
        cache.statusCallback = mapStatusListener;

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app231334.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app231334.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app231334.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app231334.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration so a new instance never believes a save is still
                // running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so the first loadFile after creation is not
                // refused.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no later broadcast reaches this instance while it
        // is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after the saver receiver is gone, so its SAVED answer is not handled
        // here. The map stays reachable through the static registry under currentFileName.
        saveIfChanged();

        // The map lives on in cacheMaps, so its callbacks are detached to stop it calling into the
        // destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only keep the service started. Every
     * branch returns START_NOT_STICKY, so the system does not recreate the service after killing
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, a request is dropped while no change is newer than the last
            // finished save's start time.
            if (onlyIfChanged && !isChangedSinceSave()) {
                // Do nothing.
            }
            else {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Also falls back to the current file. Note that loadFile does not switch the current
            // file; the result is applied only when the loaded name equals currentFileName.
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pi);
            return Service.START_NOT_STICKY;
        }
        else if (action.equals("com.mivorio.dev137436.app231334.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

            deleteCachedFile(fromUri);
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the downloader's broadcasts. forCurrentFile is true when the job was tagged with the
     * file now current. Events for other files are used only when the current map already has the
     * key, and DOWNLOADED is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev137436.app231334.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

                // Drops events from jobs of another cache file whose key the current map does not
                // hold.
                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cache.hasItem(fromUri))) {
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.TO_PATH");
                cache.setStatus(fromUri, CacheState.DOWNLOADING);

                // Marks the URI pending even if it was not queued here, so its later DOWNLOADED,
                // CANCELLED or ERROR takes the pending path.
                addPendingDownload(fromUri);

                Intent downloading = new Intent();
                downloading.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.mivorio.dev137436.app231334.extra.FROM_URI", fromUri);
                downloading.putExtra("com.mivorio.dev137436.app231334.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloading);
            }

            if ("com.mivorio.dev137436.app231334.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 ) {
                    return;
                }

                // The current map is updated only when the job belongs to the current file or the
                // map already holds the key.
                if (forCurrentFile || cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.TO_PATH");
                    cache.setSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Decided before the removal below, because isPending would return false once
                    // the URI is gone.
                    boolean decrementActiveDownloads = forCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // An empty set goes back to null, keeping null the single empty state
                            // isPending checks.
                            pendingDownloads = null;
                        }
                    }

                    sendDownloadedBroadcast(fromUri, toPath);

                    // Example: with activeDownloads at 2, the first completion leaves 1 and the
                    // notification stays. The second brings it to 0, starts a save if anything
                    // changed and removes the notification.
                    if (decrementActiveDownloads) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is recorded in that file by the updater
                if (!forCurrentFile) {
                    // This also runs when the block above updated the current map because it held
                    // the key. The entry is then recorded both here and in the file the job was
                    // tagged with.
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.TO_PATH");

                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent svc = new Intent("com.mivorio.dev137436.app231334.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                        // then sets the updater's own file, key and path extras on top.
                        if (intent != null) svc.putExtras(intent.getExtras());
                        svc.putExtra("com.mivorio.dev137436.app231334.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        svc.putExtra("com.mivorio.dev137436.app231334.extra.KEY", fromUri);
                        svc.putExtra("com.mivorio.dev137436.app231334.extra.PATH", toPath);

                        // Started as a foreground service through ContextCompat, as for the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, svc);
                    }
                }
            }

            if ("com.mivorio.dev137436.app231334.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cache.hasItem(fromUri))) {
                    return;
                }

                // Both default to 0 when absent, which shows an empty, determinate bar.
                long progress = intent.getLongExtra("com.mivorio.dev137436.app231334.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev137436.app231334.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.TO_PATH");
                String fileName = "";

                if (toPath != null) {
                    // The name after the last '/' is shown. Backslash is tried only when no '/'
                    // exists. "/music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a
                    // bare "z.mp3" is used whole, and a null path shows "".
                    int index = toPath.lastIndexOf('/');
                    if (index < 0) index = toPath.lastIndexOf('\\');
                    if (index >= 0) {
                        fileName = toPath.substring(index + 1);
                    }
                    else fileName = toPath;
                }

                Notification notification = getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int)total, (int)progress, false)
                    .build();

                // Posting under the id passed to startForeground updates the foreground
                // notification rather than adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.mivorio.dev137436.app231334.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cache.hasItem(fromUri))) {
                    return;
                }

                cache.setStatus(fromUri, CacheState.CANCELLED);

                // As for DOWNLOADED, only a current-file job or a pending URI decrements the
                // counter. A cancelled job of another file whose key exists here changes only the
                // entry status.
                if (forCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev137436.app231334.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cache.hasItem(fromUri))) {
                    return;
                }

                cache.setStatus(fromUri, CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE");

                // With a message, the ERROR broadcast names the URI in FILE. Without one, it falls
                // back to the generic error with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent error = new Intent();
                    error.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.mivorio.dev137436.app231334.extra.ERROR_MESSAGE", errorMessage);
                    error.putExtra("com.mivorio.dev137436.app231334.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(error);
                } else {
                    sendErrorBroadcast();
                }

                if (forCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes only for the name in savingFileName; answers for other names
     * are ignored. SAVED, CANCELLED and ERROR each clear savingFileName, so a later save of that
     * name can start, and each starts any deferred load in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime takes the time the save started, so isChangedSinceSave() stays
                    // true for changes made while the saver was writing.
                    lastSaveTime = savingStartTime;

                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev137436.app231334.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev137436.app231334.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);

                    savingFileName = "";

                    // A load deferred behind this save starts now. loadFile returns early if that
                    // name is already loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelledBroadcast(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A file whose load waits for the running save to end. It is cleared when loadFile starts it,
     * when a save outcome starts it, or when it arrives loaded.
     */
    private String nextFileName = "";

    /**
     * Handles the loader's outcomes. Plain loads count only for the current file. Merge-and-delete
     * loads fold a side file into the current entries. FILE_NOT_FOUND and ERROR in merge mode
     * never clear loadingFileName or broadcast an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;

                        // The loaded map is taken from the registry. If no map is registered under
                        // the name, nothing is merged and no LOADED is broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteCallback = mapDeleteListener;
                                map.statusCallback = mapStatusListener;
                                // Current entries are merged into the loaded map, and that map
                                // becomes current under the current name.
                                if (map != cache && cache != null) map.mergeFrom(cache);
                                cache = map;

                                // Registering under currentFileName means later saves of the
                                // current file write the merged entries.
                                putCacheMap(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the side file is deleted asynchronously.
                                // The delete result is not used.
                                File f = getFileStreamPath(fileName);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    })).execute(path);
                                }

                                // Flagged so mergeAndDelete never asks the loader for this name
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps.containsKey(fileName)) cacheMaps.remove(fileName);

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamped so the merged entries count as unsaved and the next
                            // saveIfChanged writes them.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Takes the map now registered under the name, merges the entries
                        // collected meanwhile into it and reattaches the callbacks. A LOADED for
                        // any other name is ignored here.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(nextFileName)) nextFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                // Only the load this service is waiting for is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                // In merge mode, a missing side file is flagged so it is not requested again.
                // Otherwise an error is broadcast only for the awaited load.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.FILENAME");

                // Merge-and-delete errors are silent. Only the awaited plain load produces an
                // ERROR broadcast and frees loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles the updater's answers for downloads recorded in another cache file. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED. For a pending URI, SAVED, CANCELLED and ERROR
     * also remove the URI and decrement activeDownloads, with the same save and stop at zero as
     * the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0 ) {
                    return;
                }

                String toPath = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY", false);
                // The autoplay extras are the downloader's, copied into the updater request by
                // FileDownloaderReceiver. A cancelled PendingIntent is skipped quietly.
                if (autoPlay) {
                    PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app231334.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException cex) {
                        }
                    }
                }

                // Only a URI this service still tracks affects the counters. Otherwise DOWNLOADED
                // is broadcast alone.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    sendDownloadedBroadcast(fromUri, toPath);
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    sendDownloadedBroadcast(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.KEY");

                // Cancellations for URIs not pending here are ignored, so the counter is
                // decremented at most once per URI.
                if (fromUri == null || fromUri.length() <= 0 || ! isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.mivorio.dev137436.app231334.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app231334.extra.KEY");

                // Errors for URIs not pending here are ignored, and no ERROR broadcast is sent for
                // updater failures.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
