/*
 * Loads a saved cache map from the app's private storage on a worker thread and registers it with
 * AudioCacheService under its file name. The outcome goes out as a local broadcast carrying the
 * same FILENAME: LOADED on success, FILE_NOT_FOUND when no file exists, ERROR for any other read
 * failure.
 */
package com.evtatra.pestrepellentsound;

/**
 * Reads a private cache map file and registers the map under the file's name, off the main
 * thread. MERGE_AND_DELETE goes back in its broadcasts.
 */
public class AudioCacheLoader extends android.app.IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");

        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.LOADED";
        } catch (java.io.FileNotFoundException e) {
            result = "com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (java.io.IOException e) {
            e.printStackTrace();
            result = "com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.ERROR";
        }

        android.content.Intent outIntent = new android.content.Intent(result);
        outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);
        // Passed back unchanged, false when absent, so the receiver knows what the request wanted
        // done with the loaded map.
        outIntent.putExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
