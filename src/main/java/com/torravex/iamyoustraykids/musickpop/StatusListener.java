/*
 * Receives a status change: the key concerned and its new CacheItem.CacheStatus.
 */
package com.torravex.iamyoustraykids.musickpop;

public interface StatusListener {
    void statusChanged(String key, CacheItem.CacheStatus status);
}
