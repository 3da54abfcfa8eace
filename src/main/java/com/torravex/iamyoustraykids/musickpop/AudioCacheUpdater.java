package com.torravex.iamyoustraykids.musickpop;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for another cache file than the current one in that
 * file, and reports SAVED or ERROR as a local broadcast. It runs in the foreground as the saver
 * does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
            FileDownloader.passAutoplay(intent, result);
        }
        broadcastManager.sendBroadcast(result);
    }
}
