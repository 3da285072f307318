/*
 * Declares what a client bound to the audio cache service can call, mostly keyed by the URI a
 * track is downloaded from. It also declares the callback that reports each status change of a
 * cache item.
 */
package com.dratatec.funcbrazeilieromusicas;

/**
 * What the bound AudioCacheService offers its clients.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean isDownloaded(String fromUri);

    String getCachePath(String key);

    void setCurrentCache(String fileName);
}
