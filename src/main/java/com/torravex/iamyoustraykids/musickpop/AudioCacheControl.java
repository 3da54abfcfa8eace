/*
 * Declares what a caller can ask of the audio cache: read and set an entry's status and progress,
 * start, cancel or delete its download, and look up its entry, presence, cached flag and file
 * path.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers for the cache entries, keyed by source address.
 */
public interface AudioCacheControl {
    void setCacheStatus(String key, CacheItem.CacheStatus status);

    void setCacheProgress(String key, int progress);

    boolean download(String key, boolean doOverwrite, boolean doAutoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    boolean containsCache(String key);

    boolean isCached(String key);

    String getCachePath(String key);
}
