package com.evtatra.pestrepellentsound;

/**
 * What the audio cache offers its users.
 */
public interface AudioCacheApi {
    /**
     * Told of each change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
