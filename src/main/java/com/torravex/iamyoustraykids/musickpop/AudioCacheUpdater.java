package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for another cache file than the current one in that
 * file, and reports SAVED or ERROR as a local broadcast. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private int notificationId;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start enters the foreground at once, even while an earlier update still runs
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.iamyoustraykids.musickpop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.KEY");
        String path = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.PATH");
        File file = getFileStreamPath(filename);
        boolean saved = false;
        try {
            // The map held in memory for that file, else the file itself, else a new map
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    cache.readFrom(file);
                } catch (FileNotFoundException e) {
                    // no file yet: it starts with this entry
                }
            }
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(saved ?
                "com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.SAVED" :
                "com.example.iamyoustraykids.musickpop.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.iamyoustraykids.musickpop.extra.KEY", key);
        if (saved) {
            result.putExtra("com.example.iamyoustraykids.musickpop.extra.PATH", path);
            result.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // All queued updates are done
        stopForeground(true);
        super.onDestroy();
    }
}
