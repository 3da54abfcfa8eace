/*
 * Handles one intent at a time on the IntentService worker thread. It takes a cache file name from
 * the intent, parses that app-private file into a fresh map that has no delete callback, and hands
 * the map to AudioCacheService before broadcasting the outcome. The MERGE_AND_DELETE flag plays no
 * part in the load; it is only copied into the result broadcast.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, publishes it with AudioCacheService.putCache and reports
 * LOADED, FILE_NOT_FOUND or ERROR as a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.readFrom(getFileStreamPath(filename));
            AudioCacheService.putCache(filename, cache);
            action = "com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.iamyoustraykids.musickpop.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager matches with IntentFilter rules, so only receivers whose filter
        // lists CATEGORY_DEFAULT receive this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.iamyoustraykids.musickpop.extra.FILENAME", filename);
        result.putExtra("com.example.iamyoustraykids.musickpop.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(result);
    }
}
