package com.dratatec.funcbrazeilieromusicas;

/**
 * One entry of the audio cache: the URI it was fetched from (key), the file it is stored in,
 * its status, its download progress and whether the file is on disk (flag).
 */
public class CacheItem {
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public final String key;
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /** True while the downloaded file is on disk. */
    public boolean flag;

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.flag = flag;
        return item;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
