package com.evtatra.pestrepellentsound;

/**
 * Records a download that finished for a cache file other than the one in use: SET_DOWNLOADED
 * marks KEY as downloaded to PATH in AUDIO_CACHE_FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends android.app.IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (!"com.evtatra.pestrepellentsound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.KEY");
        String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.PATH");

        String result = "com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map in use under that name is updated too, so its next save keeps the record.
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            result = "com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.ERROR";
        }

        // The request's extras travel along, AUTOPLAY and AUTOPLAY_INTENT among them.
        android.content.Intent outIntent = new android.content.Intent(result);
        outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        outIntent.putExtras(intent.getExtras());
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
