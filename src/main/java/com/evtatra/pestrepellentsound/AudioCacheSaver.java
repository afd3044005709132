/*
 * Saves a registered cache map to its private file on a worker thread and broadcasts SAVED or
 * ERROR along with the file name. The service is started with startForegroundService, so onCreate
 * posts a notification and enters the foreground before any intent is handled. startForeground is
 * static so that AudioCacheUpdater can post the same notification the same way.
 */
package com.evtatra.pestrepellentsound;

/**
 * Writes the cache map registered under FILENAME to that private file, off the main thread. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends android.app.IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    // Shared with AudioCacheUpdater, which is started the same way.
    static void startForeground(android.app.Service service) {
        // The notification uses AudioCacheService.CHANNEL_ID. setOnlyAlertOnce keeps a repeated
        // post of it from alerting again.
        android.app.Notification notification = new android.support.v4.app.NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
        // Both services use the same notification id, so a later post replaces the earlier one
        // instead of adding a second.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);

        // ERROR is the default. A file name with no registered map and a failed write both report
        // it.
        String result = "com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.SAVED";
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        android.content.Intent outIntent = new android.content.Intent(result);
        outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
