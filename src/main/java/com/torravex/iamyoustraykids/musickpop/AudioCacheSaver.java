package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME to that cache file and reports SAVED
 * or ERROR as a local broadcast. It is started as a foreground service, as is AudioCacheUpdater,
 * which writes cache files the same way.
 */
public class AudioCacheSaver extends IntentService {

    LocalBroadcastManager broadcastManager;
    private int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start enters the foreground at once, even while earlier work still runs
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(saved ?
                "com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.SAVED" :
                "com.example.iamyoustraykids.musickpop.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // All queued work is done
        stopForeground(true);
        super.onDestroy();
    }
}
