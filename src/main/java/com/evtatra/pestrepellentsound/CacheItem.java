package com.evtatra.pestrepellentsound;

/**
 * One track in the audio cache, under its key, the track's URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    String key = "";
    // The cached file's name, and its full path in the cache folder.
    String fileName = "";
    String path = "";
    boolean downloaded;
    CacheState status = CacheState.NONE;
    int progress;
    // Where play resumes, in milliseconds.
    int position;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
