/*
 * Keeps an in-memory map of audio items for one named cache file, downloads items into it through
 * FileDownloader, and saves, loads and merges whole cache files through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive through the AudioCacheControl
 * methods and the onStartCommand actions, and each outcome returns as a local broadcast to one of
 * the four nested receivers. Those receivers update the shared state (`cache`, `downloadingSet`,
 * `activeDownloads` and the filename and timestamp fields) and re-broadcast the result under this
 * service's own actions. A static map of caches by filename holds the map being saved or loaded,
 * and changeTimestamp against saveTimestamp decides whether a save is due. onCreate must run
 * first, because it sets broadcastManager and registers the receivers that every later step
 * depends on.
 */
package com.torravex.iamyoustraykids.musickpop;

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
 * One instance owns the current map in `cache`, and every method that reads or changes items goes
 * through it. All callbacks arrive through LocalBroadcastManager, so the receivers and the public
 * methods all run on the main thread.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl {
    /**
     * Name of the private SharedPreferences file. markNotFound writes it and mergeAndDelete reads
     * it.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for the not-found flag keys. For example, filename "old.cache" is stored under the
     * key "notfound_old.cache" with the value true.
     */
    private static String NOTFOUND_PREFIX = "notfound_";

    /**
     * Receives download status, progress and completion from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below first needs a non-empty FROM_URI. It also needs the download to
            // belong to the current cache file, or the URI to already be an entry of the current
            // map. Broadcasts for other keys are dropped, except the forwarding step for
            // DOWNLOADED.
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or names another file. For example, a download
            // started while "a.cache" was current gives false after the service has switched to
            // "b.cache".
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only download() raises activeDownloads. This branch just records the key as
                    // in flight, so the later end-of-download branches can find it with
                    // isDownloading.
                    if (isCurrentCache || cache.containsCache(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Add downloading file to list
                        addDownloading(fromUri);
                        // Broadcast download in progress
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsCache(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH");
                        // The item is pinned and marked DOWNLOADED before any autoplay, so the map
                        // already shows the finished file when the autoplay intent fires.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent is supplied by whoever called download().
                            // A cancelled intent is ignored, and the download still counts as
                            // finished.
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // don't care
                                }
                            }
                        }
                        // This must be computed before the key is removed from downloadingSet
                        // below, because isDownloading(fromUri) returns false once it is removed.
                        boolean downloadingCurrentCache = ((isCurrentCache) ||
                                (isDownloading(fromUri)));
                        // An emptied set is replaced by null. isDownloading treats null as an
                        // empty set, and addDownloading recreates the set on demand.
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the counter. It is clamped at zero, so an
                        // unmatched completion cannot push it negative. When the last one ends,
                        // the map is saved if it has changed, and stopForeground(true) also
                        // removes the download notification.
                        if (downloadingCurrentCache) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for any DOWNLOADED broadcast whose cache file is not the current
                    // one, even when the URI also matched the current map above. The record is
                    // sent to AudioCacheUpdater so that the file the download was started for,
                    // such as "a.cache" while "b.cache" is current, also learns of it.
                    if (!isCurrentCache)  {
                        // Let the updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.example.iamyoustraykids.musickpop.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // This copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT when present. The three puts that
                                // follow then set the filename, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.PATH", toPath);
                            // On API 26 and later, startForegroundService requires the started
                            // service to call startForeground within the platform time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Progress changes only the notification. The item's status and progress in the map
            // are left untouched.
            if ("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsCache(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.iamyoustraykids.musickpop.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.iamyoustraykids.musickpop.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH");
                        // The file name shown is the last path segment. For example,
                        // "/data/x/song.mp3" gives "song.mp3", a backslash is used when there is
                        // no slash, a path with no separator is shown whole, and a missing TO_PATH
                        // shows an empty text.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int offset = filename.lastIndexOf('/');
                            if (offset < 0) {
                                offset = filename.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                filename = filename.substring(offset + 1);
                            }
                        }
                        // This reuses the shared builder, so the text set here stays on it until
                        // the next setContentText. Missing byte extras default to 0. For example,
                        // 1048576 of 4194304 bytes fills a quarter of the bar.
                        Notification note = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as startForeground in download(), so the
                        // foreground notification is updated in place instead of a second one
                        // appearing.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsCache(fromUri)) {
                        // The status is set for any matching entry. The counter and the tracking
                        // set change only when the key was being tracked, or the broadcast names
                        // the current cache file.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean downloadingCurrentCache = ((isCurrentCache) ||
                                (isDownloading(fromUri)));
                        if (downloadingCurrentCache) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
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
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsCache(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.ERROR_MESSAGE");
                        // A non-empty message is sent as an ERROR broadcast with FILE set to the
                        // key. Otherwise the generic ERROR broadcast with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean downloadingCurrentCache = ((isCurrentCache) ||
                                (isDownloading(fromUri)));
                        if (downloadingCurrentCache) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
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
    }

    /**
     * Handles the outcome of the save started by startSaver. Only a broadcast for the filename in
     * pendingSaveName counts. Each outcome clears pendingSaveName and then starts any load that
     * was queued in pendingLoadName behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // This records the time the save started, not the time it finished, so edits
                    // made during the save stay unsaved. For example: save starts at 1000, an edit
                    // at 1500, save finishes at 2000. saveTimestamp becomes 1000, and 1500 > 1000
                    // keeps hasChanged() true.
                    saveTimestamp = saveStartTimestamp;
                    broadcastSaved(filename);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // saveTimestamp is left as it was, so a cancelled save leaves the map still
                    // marked as changed.
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // As with a cancelled save, saveTimestamp is left as it was, so the map stays
                    // marked as changed after a failed save.
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of loads started by startLoader and mergeAndDelete. The MERGE_AND_DELETE
     * extra tells the two apart, and loadingFilename tracks only the plain load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map of the loaded file takes in the current entries and
                    // becomes the current map. Its file is then deleted and flagged as not found.
                    if (intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", false)) {
                        if (filename == null || filename.length() <= 0 ||
                                filename.equals(currentFilename)) {
                            // ignore merges of the current cache
                            return;
                        }
                        // The loaded map is read from the static cache map. If there is none,
                        // nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap mergeCache = getCache(filename);
                        if (mergeCache != null) {
                            AudioCacheMap cacheToDelete = mergeCache;
                            if (cacheToDelete != null) {
                                cacheToDelete.cacheCallback = cacheCallback;
                                cacheToDelete.statusListener = cacheListener;
                                // The loaded map calls mergeFrom with the current map, and the
                                // result replaces `cache`. The same map object is skipped, so a
                                // map is never merged into itself.
                                if (cacheToDelete != cache && cache != null) {
                                    cacheToDelete.mergeFrom(cache);
                                }
                                // swap the cacheToDelete with the current cache
                                cache = cacheToDelete;
                                // update the static cache
                                putCache(currentFilename, cache);
                            }
                            // getFileStreamPath resolves the bare name inside the app's private
                            // files directory. The absolute path is passed to the asynchronous
                            // delete task.
                            File file = getFileStreamPath(filename);
                            String filenameCopy = file.getAbsolutePath();
                            // delete the merged file if it exists
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // result is ignored
                                    }
                                }).execute(filenameCopy);
                            }
                            // This sets the flag even when no file existed, so a later
                            // mergeAndDelete call for the same name returns at once.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // mark the cache as changed so that it will be saved
                            changeTimestamp = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    } else if (filename.equals(currentFilename)) {
                        // A plain load of the current file. switchCache with merge set to true
                        // folds the entries already in memory into the loaded map before the load
                        // is announced.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // mark the cache as changed so that it will be saved
                        changeTimestamp = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                // Only the load in flight is reported. A cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                // A missing merge file is flagged so mergeAndDelete will not ask for it again. A
                // missing plain load of loadingFilename becomes a generic error.
                if (intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", false)) {
                    // Mark secondary filename as 'not found' so it won't be queried again
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", false)) {
                    // ignore merge file failures
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater recording a finished download in another cache
     * file. Tracking is decided by isDownloading alone, because these broadcasts are matched by
     * key rather than by cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.PATH");
                    // These are the autoplay extras copied onto the updater intent when the
                    // download finished, so autoplay fires here for downloads of another cache
                    // file.
                    if (intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // don't care
                            }
                        }
                    }
                    boolean downloadingCurrentCache = isDownloading(key);
                    if (downloadingCurrentCache) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners get DOWNLOADED whether or not the key was tracked here. Only
                        // the tracked case changes the counter and may leave the foreground.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean downloadingCurrentCache = isDownloading(key);
                    if (downloadingCurrentCache) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        // Same clamp-and-finish step as after a download: when the last tracked
                        // download ends, the map is saved if it has changed and the foreground
                        // notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean downloadingCurrentCache = isDownloading(key);
                    if (downloadingCurrentCache) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        // Same clamp-and-finish step for an updater error: when the last tracked
                        // download ends, the map is saved if it has changed and the foreground
                        // notification is removed.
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

    /**
     * A null or empty name is ignored. A null map removes the entry for that name. The static map
     * is created on first use, and any instance can read it through getCache.
     */
    public static void putCache(String cacheName, AudioCacheMap cache) {
        if (cacheName == null || cacheName.length() < 1) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(cacheName, cache);
            } else {
                cacheMaps.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that has never been stored, or before the
     * first putCache.
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(cacheName);
        }
        return cache;
    }


    // Cache maps kept in memory by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handed to every map made or adopted by this service. It turns the map's file delete results
     * into DELETED or error broadcasts.
     */
    private AudioCacheMap.CacheCallback cacheCallback = new AudioCacheMap.CacheCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * An empty string means no cache file has been chosen yet. setCurrentFile treats that case as
     * "merge into the first file chosen".
     */
    private String currentFilename = "";
    /**
     * Name of the one plain load in flight, or "" when there is none. startLoader uses it to skip
     * duplicate requests, and onCreate sets it to "".
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaver will not start a second save for the same name until
     * the saver receiver clears this field.
     */
    private String pendingSaveName;
    private String pendingLoadName = "";
    /**
     * hasChanged compares the last change time against the last saved time. Both start at 0, so a
     * new service has nothing to save until a status change or a load sets changeTimestamp.
     */
    private long saveTimestamp;
    private long changeTimestamp;
    // When the pending save started; a change after it is still unsaved once the save ends.
    private long saveStartTimestamp;

    /**
     * The current map. switchCache and the merge path replace it, onCreate recreates it when it is
     * null or the EMPTY sentinel, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Number of downloads started by download() that have not yet ended. The receivers lower it
     * and clamp it at zero, and leave the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. It holds null rather than an empty set, and addDownloading
     * creates it on demand.
     */
    private Set<String> downloadingSet;

    /**
     * Set in onCreate. Every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast content receivers
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Status listener notified of cache status changes
    private StatusListener listener;

    // Handle changes in download status
    private StatusListener cacheListener = new StatusListener() {
        // Any status change marks the map as changed, so it will be saved, sends a STATUS_CHANGE
        // broadcast, and is passed on to `listener` when that field is set.
        @Override
        public void statusChanged(String key, CacheItem.CacheStatus status) {
            // mark the cache as changed so that it will be saved
            changeTimestamp = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.statusChanged(key, status);
            }
        }
    };

    // Save the current cache if it has changed
    private void saveIfChanged() {
        // Saves under currentFilename. startSaver skips an empty name, a null map, or a save
        // already pending for that name.
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() < 1) {
            return;
        }
        // apply() writes the flag in the background. Reads in the same process see the new value
        // at once.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Only the filename goes in the intent. The map is placed in the static cache map under that
     * name first, and pendingSaveName and saveStartTimestamp are set before the service starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() < 1 || cache == null) {
            return;
        }
        // A second request for the same name is dropped while its save is pending. A different
        // name starts a new save and replaces pendingSaveName, so only the latest save's result is
        // matched.
        if (filename.equals(pendingSaveName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        saveIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        pendingSaveName = filename;
        saveStartTimestamp = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    private void switchCache(String filename, boolean merge) {
        // If no map for this name is in memory, a new empty map is created, registered and loaded
        // from disk. Otherwise the existing map is reused with this service's callback and
        // listener reattached, and the current entries are merged in only when `merge` is true.
        AudioCacheMap theCache = getCache(filename);
        if (theCache == null) {
            // load cache
            cache = new AudioCacheMap(cacheCallback);
            cache.statusListener = cacheListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            theCache.cacheCallback = cacheCallback;
            theCache.statusListener = cacheListener;
            if (merge) {
                if ((cache != null) && (theCache != cache)) {
                    theCache.mergeFrom(cache);
                }
            }
            cache = theCache;
        }
        // currentFilename changes in both branches. A map that is still loading is already
        // current, so the LOADED broadcast for it matches currentFilename.
        currentFilename = filename;
    }

    private boolean hasChanged() {
        // Strictly greater, so a change stamped in the same millisecond as the last save counts as
        // saved.
        return (changeTimestamp > saveTimestamp);
    }

    /**
     * Built once and shared by the foreground notification and the progress updates, on the
     * "audio_cache" channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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

    /**
     * filename must not be null. An empty name is ignored, and the current name returns at once.
     * If a file is already current, its map is saved and the new file is switched to without
     * merging. If none is current, the entries already in memory are merged into the new file's
     * map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    AudioCacheService.putCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * A plain queued download: existing files are reused, there is no autoplay and no autoplay
     * intent.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void addDownloading(String fromUri) {
        // ArraySet keeps the usually small set of keys in flight compact. It is created on the
        // first download and dropped again when it empties.
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fromUri);
    }

    @Override
    public final void setCacheStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setCacheProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * No effect when `cache` is null.
     */
    public final void setCachePinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * Returns true when the key is already being downloaded, when its file is already on disk, or
     * when a download was started. Returns false when there is no map, the key is empty, or there
     * is no network connection.
     */
    @Override
    public final boolean download(String key, boolean doOverwrite, boolean doAutoplay,
                            PendingIntent autoplayIntent) {
        boolean downloadInProgress = isDownloading(key);
        if (downloadInProgress) {
            return true;
        }
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // If there is already a cache for this entity, re-use it
                if (!doOverwrite) {
                    // An item counts as cached only if its stored path still exists on disk. An
                    // entry whose file is gone is downloaded again.
                    if (cache.isCached(key)) {
                        String path = cache.getPath(key);
                        File file = new File(path);
                        if (file.exists()) {
                            // File is in cache
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            // Broadcast that the file is already cached
                            broadcastAlreadyInCache(key, path);
                            return true;
                        }
                    }
                }
                // Without a connection nothing is queued and the item's status is left unchanged,
                // so the call returns false.
                if (NetworkChecker.isConnected()) {
                    // set record in cache to QUEUED until background download starts
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    // Create the cache directory
                    new File(cache.getDirectory()).mkdirs();
                    // Create path in file system for name
                    String path = cache.allocatePath(key);
                    // The path is allocated and stored in the map first and then read back for
                    // TO_PATH. Later DOWNLOADED and PROGRESS broadcasts refer to this path.
                    cache.setPath(key, path);
                    // Start background service to download the file
                    // This will broadcast actual status changes and error messages
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", key);
                    String toPath = cache.getPath(key);
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH", toPath);
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", doAutoplay);
                    // The cache file is stamped on the download, so the receiver can tell whether
                    // the download still belongs to the current file when it finishes.
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.OVERWRITE", false);
                    // create an array list of unacceptable MIME types
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.example.iamyoustraykids.musickpop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Ensure that we are running as a foreground service
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter rises and the service enters the foreground only when a download
                    // is started; the receivers lower it when a tracked download ends.
                    activeDownloads++;
                    // startForeground runs before the download service starts, and the counter is
                    // raised first, so the matching decrement in the receivers cannot meet a count
                    // of zero.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Track the download
                    addDownloading(key);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The result returns later as a
        // FileDownloader CANCELLED broadcast, which clears the status and the counters.
        if (cache == null || key == null || key.length() < 1) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(key);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.example.iamyoustraykids.musickpop.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class);
            cancelIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", key);
            cancelIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean deleteCached(String key) {
        // Returns false when the key has no cached entry. Otherwise returns true either when an
        // asynchronous delete was started or when the file was already missing.
        if ((cache != null) && (key != null) && (key.length() > 0) && cache.isCached(key)) {
            String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs after the delete finishes. Only then is the item unpinned
                    // and set to READY and a DELETED broadcast sent, so right after this returns
                    // the item still shows its old state.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setPinned(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // file doesn't exist, so we are in the requested state
                cache.setPinned(key, false);
                cache.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            // Without a map, CacheItem.empty() is returned instead of null.
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsCache(String key) {
        if (cache != null) {
            return cache.containsCache(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        // An empty string, not null, is returned when there is no map.
        return "";
    }

    /**
     * False for a null key or while no download is tracked.
     */
    final boolean isDownloading(String key) {
        return ((downloadingSet != null) && (key != null) &&
                (downloadingSet.contains(key)));
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        // Sent through the local broadcast manager, so only receivers in this app's process get
        // it.
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastStatusChanged(String file, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() requires a non-null status.
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE marks an error not tied to a key. It shares the ERROR action with
        // broadcastErrorMessage, which sets FILE to the key.
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only one plain load is tracked at a time. A repeat request for the name already loading is
     * dropped, and starting a load also clears a matching pendingLoadName.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() < 1) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // Already loading this file.
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * filename must not be null. A name already flagged as not found, or the current file, is
     * skipped. The load is sent with MERGE_AND_DELETE and does not set loadingFilename, so it can
     * run alongside a plain load; the loader receiver finishes the merge.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() < 1) {
            return;
        }
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }
        // If there was no file, it has already been merged.
        if (isNotFound) {
            return;
        }
        // Don't merge the current cache into itself
        if (filename.equals(currentFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        loadIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, through which clients reach the
     * AudioCacheControl methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return our service binder
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker is initialised here, before any download() call relies on isConnected().
        NetworkChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance and silent,
        // with no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A service recreated after onDestroy, which sets `cache` to null, or still holding the
        // EMPTY sentinel, starts from a new empty map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(cacheCallback);
        }
        // The listener is attached here, so status changes on the map mark it as changed and are
        // broadcast.
        cache.statusListener = cacheListener;
        // Register downloader broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Register cache saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // pendingSaveName starts as "" here, so a save can start from the first request.
                pendingSaveName = "";
            }
        }
        // Register cache loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // Register cache updater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The saver's result for that save
        // is therefore not received, and pendingSaveName is reset instead.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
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
        // A last save of the current map if it has changed, started before the listener and
        // callback are detached and `cache` is set to null.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.cacheCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again to this still-running service.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. Every branch returns START_NOT_STICKY, so the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. When neither is set,
            // saveCache is passed the empty name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when changeTimestamp is newer than
            // saveTimestamp. Without it, the save always runs unless a save for that name is
            // already pending.
            if (!onlyIfChanged || (hasChanged())) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The same fallback to the current file applies to loads. startLoader drops an empty
            // name or a name already loading.
            startLoader(filename);
            return START_NOT_STICKY;
        }
        // The SET_ITEM action is accepted but does nothing.
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
            boolean doOverwrite = intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded. Callers learn the outcome from the
            // ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED and ERROR broadcasts.
            download(fromUri, doOverwrite, doAutoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.iamyoustraykids.musickpop.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
            // deleteCached ignores a missing key, and the outcome returns as a DELETED or ERROR
            // broadcast.
            deleteCached(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
}
