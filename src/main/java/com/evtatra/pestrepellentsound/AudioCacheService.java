/*
 * Android service that records which remote audio items are cached on disk in an AudioCacheMap,
 * and coordinates helper services that download files, load and save maps, and update saved
 * records. Requests come in as start intents through onStartCommand or as direct calls through the
 * AudioCacheApi methods. Results come back as local broadcasts to four inner receivers, which
 * update the map and send AudioCache events to the rest of the app. activeCount and the
 * pendingDownloads set keep the service in the foreground during downloads; when the count reaches
 * zero, the map is saved if it changed and the notification is removed. onCreate must run before
 * any handler, because it creates the broadcast manager, the notification channel and the
 * receivers.
 */
package com.evtatra.pestrepellentsound;

import android.app.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Service that keeps the audio cache map, downloads audio files into the cache
 * and broadcasts the cache events through the local broadcast manager.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // Must be a name unique to this app
    public static final String CHANNEL_ID = "audio_cache";

    /**
     * SharedPreferences file that holds the not-found flags: markNotFound writes them and
     * isNotFound reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Put in front of a cache map name to form the preference key, so a map named "main" is
     * flagged under "notfound_main".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static, so it outlives any one service instance and other classes can reach it through
     * findCacheMap. It stays null until the first registerCacheMap call, which creates it as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles FileDownloader events. An event applies to this service when the map name it carries
     * equals currentFilename, or when the current map has the key available. DOWNLOADED, CANCELLED
     * and ERROR can each end a download, and then they release its foreground slot.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME");
            // Compares the map name carried by the event with currentFilename; requests from
            // startDownload carry the name that was current when they were sent. A null name gives
            // false, so the event is judged only by whether the key is available.
            boolean current = ((filename != null) && filename.equals(currentFilename));

            if ("com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

                // Events for keys that neither belong to the current map name nor are available in
                // the map are skipped, so their state is not written into the map now in use.
                if ((key != null) && (key.length() > 0) &&
                        (current || cacheMap.isAvailable(key))) {
                    String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH");
                    // The state is set before the key is marked pending, so listeners on
                    // STATUS_CHANGE see DOWNLOADING first; adding to the pending set is harmless
                    // if startDownload already added the key.
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(key);

                    // Rebroadcast under the AudioCache action with the same key and path extras,
                    // so listeners only need to know this service's actions.
                    android.content.Intent outIntent = new android.content.Intent();
                    outIntent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", key);
                    outIntent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }

            if ("com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isAvailable(key)) {
                        String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED state are both set; each change
                        // goes through statusListener and marks the map as changed for the next
                        // saveIfChanged.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // Fires the PendingIntent that the requester passed to startDownload. A
                        // cancelled intent is swallowed, so the rest of the completion still runs.
                        if (intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", false)) {
                            android.app.PendingIntent playIntent = intent.getParcelableExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (android.app.PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, because after the removal
                        // isPendingDownload would always return false for this key.
                        boolean dismiss = current || isPendingDownload(key);

                        removePendingDownload(key);
                        broadcastDownloaded(key, path);

                        // For example, with two downloads running activeCount is 2: the first
                        // completion drops it to 1 and the notification stays; the second drops it
                        // to 0, saves the map if it changed and removes the notification. Clamping
                        // at zero keeps an extra event from making the count negative.
                        if (dismiss) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The event was sent for a map file other than the one now in use, or for
                    // none. Its record is handed to AudioCacheUpdater, which reports back through
                    // AudioCacheUpdaterReceiver. This runs even if the branch above also handled
                    // the key.
                    if (!current) {
                        // Only start service if there is some work to do:
                        String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (key != null) && (key.length() > 0) &&
                                (path != null) && (path.length() > 0)) {
                            android.content.Intent metadata = new android.content.Intent("com.evtatra.pestrepellentsound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied, including the autoplay
                                // ones, and then the map name, key and path are put again under
                                // the extra names the updater reads.
                                metadata.putExtras(intent.getExtras());
                            }
                            metadata.putExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME", filename);
                            metadata.putExtra("com.evtatra.pestrepellentsound.extra.KEY", key);
                            metadata.putExtra("com.evtatra.pestrepellentsound.extra.PATH", path);

                            // Started as a foreground service, because the broadcast can arrive
                            // while the app is in the background.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, metadata);
                        }
                    }
                }
            }

            if ("com.evtatra.pestrepellentsound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (current || cacheMap.isAvailable(key))) {
                    // Missing extras give 0, which leaves the bar empty rather than failing.
                    long progress = intent.getLongExtra("com.evtatra.pestrepellentsound.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evtatra.pestrepellentsound.extra.TOTAL_BYTES", 0);

                    String message = "";
                    String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH");
                    if (path != null) {
                        // Takes the last path segment as the notification text, trying '/' first
                        // and then '\\'. "/music/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives
                        // "b.mp3", and a path with no separator is shown whole.
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            message = path.substring(lastSlash + 1);
                        } else {
                            message = path;
                        }
                    }

                    // The shared builder is reused, so the title and flags set in
                    // getNotificationBuilder are kept and only the text and progress change.
                    android.app.Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground in startDownload, so it replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.evtatra.pestrepellentsound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (current || cacheMap.isAvailable(key))) {
                    // The state changes whenever the key applies, but the pending entry and
                    // foreground slot are released only if this service started the download or
                    // the event is for the current map.
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    boolean dismiss = current || isPendingDownload(key);

                    if (dismiss) {
                        removePendingDownload(key);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same release rules as CANCELLED, with an error broadcast added.
            if ("com.evtatra.pestrepellentsound.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (current || cacheMap.isAvailable(key))) {
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);

                    // When the downloader sent a message, it goes out in the FILE extra; otherwise
                    // broadcastError sends an empty FILE.
                    String error = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        android.content.Intent outIntent = new android.content.Intent();
                        outIntent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILE", error);
                        broadcastManager.sendBroadcast(outIntent);
                    } else {
                        broadcastError();
                    }

                    boolean dismiss = current || isPendingDownload(key);

                    if (dismiss) {
                        removePendingDownload(key);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the results of the cache map saver. A successful save updates the last save time,
     * which is compared against the last change time to decide whether another save is needed.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        /**
         * savingFilename is reset in every branch whose name matches, so a new save for that name
         * can start afterwards.
         */
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                // Results are matched against savingFilename, so results for a save that
                // startSaver has since replaced with another name are ignored.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Recording the time makes hasChanged false until statusListener or a load
                    // marks a later change.
                    lastSaveTime = System.currentTimeMillis();

                    android.content.Intent outIntent = new android.content.Intent();
                    outIntent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);

                    // Until this is cleared, startSaver skips further saves for the same name.
                    savingFilename = "";

                    // If another file has been requested in the meantime, we start loading
                    // that file now.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime stays unchanged, so hasChanged stays true and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // If another file has been requested in the meantime, we start loading
                    // that file now.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {
                    // As with a cancelled save, the change is still pending, so a later
                    // saveIfChanged writes it again.
                    broadcastError();

                    savingFilename = "";

                    // If another file has been requested in the meantime, we start loading
                    // that file now.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE: either another
     * map file is merged into the current one and deleted, or a requested map becomes current.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge result is handled whatever loadingFilename holds, because it does
                    // not come from a loadCache request.
                    boolean merge = intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // The current cache map is merged into the loaded one,
                        // then the loaded file is deleted.

                        boolean notify = false;
                        // Merging the current file into itself is skipped, so the file in use is
                        // never deleted here.
                        if ((filename != null) && (filename.length() > 0) &&
                                !filename.equals(currentFilename)) {
                            // The loaded map must already be registered under its file name. If it
                            // is not, nothing changes and notify stays false, so no LOADED event
                            // is sent.
                            AudioCacheMap loaded = findCacheMap(filename);
                            if (loaded != null) {
                                // Listeners are reattached so that state changes and delete
                                // results from the loaded map reach this service.
                                loaded.cacheListener = mapListener;
                                loaded.statusListener = statusListener;

                                if (loaded != cacheMap) {
                                    if (cacheMap != null) {
                                        loaded.absorb(cacheMap);
                                    }
                                }
                                // The merged map replaces the current one under currentFilename.
                                // For example, with current "main" and loaded "old", the registry
                                // ends with main pointing to the merged map and no entry for old.
                                cacheMap = loaded;
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder; the delete runs as a task and its result is not
                                // used.
                                java.io.File file = getFileStreamPath(filename);
                                String fileName = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // We do not care if this fails...
                                                }
                                            });
                                    task.execute(fileName);
                                }

                                // Flags the merged file so isNotFound reports it from now on, even
                                // before the delete task finishes.
                                markNotFound(AudioCacheService.this, filename);
                                notify = true;

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (notify) {
                            // Marks the map as changed, so the next saveIfChanged writes the
                            // merged content under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // The file we requested has loaded.
                        // We can start using it, after merging existing caches:
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }

                        // The new map counts as changed, so it is saved when the last download
                        // ends or the service is destroyed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            if ("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                // Only the load this service requested is reported; loadingFilename is cleared so
                // the same name can be requested again.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only sets its not-found flag. Outside a merge, the
                // error is reported only for the requested load.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are dropped without a broadcast; loadingFilename is left
                // unchanged.
                if (!merging && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a map other than the one
     * in use, as started from the downloader's DOWNLOADED branch.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.PATH");
                    // Autoplay runs here because the downloader handler does not fire it when the
                    // key is not available in the current map.
                    if (intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", false)) {
                        android.app.PendingIntent playIntent = intent.getParcelableExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (android.app.PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    // If the key is still pending, this result ends the download and releases its
                    // foreground slot. Otherwise only the DOWNLOADED event is sent.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update sends nothing, but it still ends a pending download so the
            // service can leave the foreground.
            if ("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same as a cancelled update: there is no error broadcast, and only the pending entry
            // and slot are released.
            if ("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * These are null while unregistered; onCreate registers only null ones and onDestroy sets them
     * back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Package-private and set in onCreate; every event this service sends goes through this
     * in-process LocalBroadcastManager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private android.app.NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and then reused. Settings made by callers stay on it: a PROGRESS bar set earlier
     * remains when startDownload later only clears the text.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Incremented once for each startDownload call whose key is not already pending, and
     * decremented where a download ends or fails to start; every decrement clamps at zero.
     */
    private int activeCount; // number of downloads keeping the service in the foreground

    /**
     * Wall-clock milliseconds. Both start at 0, so a new instance counts as unchanged until a
     * status change or load sets lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private String queuedLoadFilename = ""; // cache to load once the running save has finished
    /**
     * Name of the map whose save is running, or empty when none is. It stays null until onCreate
     * sets it, which startSaver treats as not saving.
     */
    private String savingFilename;
    /**
     * Name given to the running load; loadCache ignores a second request for the same name until a
     * loader result clears it.
     */
    private String loadingFilename;

    // Name of the cache map file currently in use
    String currentFilename = "";

    /**
     * Receives delete results from the map and turns them into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private. onCreate replaces it when it is null or AudioCacheMap.EMPTY, and onDestroy
     * sets it to null, so every API method checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each state change marks the map as changed, broadcasts STATUS_CHANGE with the state name and
     * key, and then passes the change on to listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            android.content.Intent outIntent = new android.content.Intent();
            outIntent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.STATUS_CHANGE");
            outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            outIntent.putExtra("com.evtatra.pestrepellentsound.extra.STATUS", state.name());
            outIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILE", key);
            broadcastManager.sendBroadcast(outIntent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Optional extra listener for state changes; while null, only the broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Returns false for an empty name without reading preferences. The name must not be null,
     * because length() is called on it directly.
     */
    static boolean isNotFound(android.content.Context context, String cacheMapName) {
        boolean result = false;

        if (cacheMapName.length() > 0) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREFIX + cacheMapName, false);
            }
        }

        return result;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Needs a non-empty name and a map. Starting a save for a different name replaces
     * savingFilename, so results from the earlier save are then ignored by
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String cacheMapName, AudioCacheMap cacheMap) {
        if ((cacheMapName != null) && (cacheMapName.length() > 0) && (cacheMap != null)) {
            // The map is written by a separate service, so the UI is not halted.
            if (!cacheMapName.equals(savingFilename)) {
                android.content.Intent intent = new android.content.Intent(this, AudioCacheSaver.class);

                // The save service has to access this, it is written there.
                registerCacheMap(cacheMapName, cacheMap);

                intent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", cacheMapName);

                savingFilename = cacheMapName;

                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String cacheMapName) {
        AudioCacheMap result = null;

        if ((cacheMapName != null) && (cacheMapName.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(cacheMapName);
        }

        return result;
    }

    // A null map removes the registered one.
    public static void registerCacheMap(String cacheMapName, AudioCacheMap cacheMap) {
        // Empty or null names are ignored, so they never create the registry.
        if ((cacheMapName != null) && (cacheMapName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(cacheMapName, cacheMap);
            } else {
                cacheMaps.remove(cacheMapName);
            }
        }
    }

    /**
     * Only ever sets the flag to true; apply() writes the preference in the background.
     */
    private static void markNotFound(android.content.Context context, String cacheMapName) {
        if ((cacheMapName != null) && (cacheMapName.length() > 0)) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + cacheMapName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, a change at 5000 after a save at 4000 returns true; once a save finishes at
     * 6000 it returns false. Equal times count as saved.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Keys of downloads this service started or saw begin and that have not ended yet. It is null
     * whenever empty, so readers must check for null.
     */
    private java.util.Set<String> pendingDownloads;

    /**
     * Setting the set back to null when it empties keeps isPendingDownload's null check
     * meaningful.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The set is created on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Uses the same key and path extras as the downloader's events.
     */
    void broadcastDownloaded(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", key);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE when no message or key is known.
     */
    void broadcastError() {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the message in ERROR_MESSAGE and the key in FILE.
     */
    void broadcastErrorMessage(String filename, String message) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", key);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null keys and an absent set both give false.
     */
    boolean isPendingDownload(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(android.content.Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is created first because every receiver below registers with it.
     * NetworkChecker gets its context before startDownload or deleteCachedFile query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        AudioCacheMap.setDirectory(getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC));

        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26, and startForeground there needs the channel
        // that CHANNEL_ID names.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A placeholder or missing map is replaced, so status changes always have a real map to
        // work on.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Attach listeners and receivers
        if (downloaderReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evtatra.pestrepellentsound.FileDownloader.broadcast.PROGRESS"); // Mostly to update notification
            intentFilter.addAction("com.evtatra.pestrepellentsound.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset together with registration, so a result from before this instance was created
            // cannot match.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evtatra.pestrepellentsound.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // The intent and its action must not be null, since equals is called on the action. Each
        // action is tested with its own if, and START and SET_ITEM do nothing.
        String action = intent.getAction();

        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.START")) {
        }

        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
            // An empty name falls back to currentFilename; if both are empty, saveCache ignores
            // the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean doSave = true;
            // With ONLY_IF_CHANGED the save is skipped when hasChanged is false; otherwise it is
            // always attempted.
            if (intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.ONLY_IF_CHANGED", false)) {
                doSave = hasChanged();
            }

            if (doSave) {
                saveCache(filename);
            }
        }

        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FILENAME");
            // The same fallback as for saving; a name that is already loading is ignored inside
            // loadCache.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }

        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.SET_ITEM")) {
        }

        // The autoplay intent and flag pass through startDownload to the downloader and come back
        // in its events.
        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", false);
            android.app.PendingIntent playIntent = intent.getParcelableExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, play, playIntent);
        }

        // Deleting is subject to the rules in deleteCachedFile, including its connectivity check.
        if (action.equals("com.evtatra.pestrepellentsound.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // If we get killed after returning from this method, we are not restarted:
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are removed first, so late results no longer change state. Clearing savingFilename
     * also means the saveIfChanged below starts a save even if one was running for the same name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save current cache map if needed
        saveIfChanged();

        // Detach the listeners from the cache map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(android.content.Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returns false while no map is set.
     */
    public boolean hasItem(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }

        return result;
    }

    /**
     * Returns "" while no map is set.
     */
    public String getItemPath(String key) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }

        return result;
    }

    /**
     * Returns false while no map is set.
     */
    public boolean isItemAvailable(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isAvailable(key);
        }

        return result;
    }

    /**
     * While no map is set, this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String key) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * If a map is registered under filename, it becomes current and, when merge is true, absorbs
     * the previous current map. Otherwise an empty map is registered, made current and filled by
     * loadCache.
     */
    void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(filename);

        boolean absorb = false;
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            loadCache(filename);
        } else {
            cacheMap.cacheListener = mapListener;
            cacheMap.statusListener = statusListener;

            absorb = merge;
        }

        // A newly created map is never merged here, and a map is never merged with itself.
        if ((absorb) && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
            cacheMap.absorb(this.cacheMap);
        }
        this.cacheMap = cacheMap;

        // Updated last, so calls made above (loadCache) still see the previous name.
        currentFilename = filename;
    }

    /**
     * Does nothing while no map is set; state changes notify statusListener through the map.
     */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    // Where the track resumes, in milliseconds.
    public void setItemPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    // The full path of a cached file's name in the cache folder.
    public String getCacheFilePath(String fileName) {
        String result = "";

        if (cacheMap != null) {
            result = new File(cacheMap.getDirectory(), fileName).getPath();
        }

        return result;
    }

    /**
     * Always saves the current map, even when filename differs from currentFilename.
     */
    void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            startSaver(filename, cacheMap);
        }
    }

    /**
     * Sets loadingFilename before starting AudioCacheLoader, so a second request for the same name
     * arriving meanwhile is ignored.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Same as a DOWNLOAD request with no overwrite and no autoplay.
     */
    public boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a download was sent or when the file is
     * already on disk. For example, with no connection the key never becomes pending, so the slot
     * taken below is released again at once and the result is false.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPendingDownload(key)) {
            // Already downloading, nothing to do:
            result = true;
        } else {
            // Keep the service in the foreground while downloading.
            android.app.Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count goes up before startForeground, so the release step at the end can undo it
            // on any path that does not leave a download pending.
            ++activeCount;
            startForeground(R.id.audio_download_notification, notification);

            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // A download is needed when overwrite is asked for, when the map has no entry for
                // the key or when its recorded file is missing.
                if ((overwrite) || !cacheMap.hasItem(key) ||
                        !new File(cacheMap.getPath(key)).exists()) {
                    if (NetworkChecker.isConnected()) {
                        cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                        // The directory is created before the path is generated, so the downloader
                        // can write into it.
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();

                        // The generated path is stored in the map first and then read back into
                        // TO_PATH, so the map and the request use the same path.
                        String fileName = cacheMap.generatePath(key);
                        cacheMap.setPath(key, fileName);

                        // Use our downloader stuff to fetch the resources
                        android.content.Intent intent = new android.content.Intent(this, FileDownloader.class);
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", key);
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", cacheMap.getPath(key));
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", autoplay);
                        // Carries the current map name, which the downloader events are compared
                        // with to decide whether they apply to the map in use.
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite choice was already applied above, so the downloader is
                        // always told not to overwrite.
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.OVERWRITE", false);
                        // Responses of type text/html are listed as unacceptable for an audio
                        // download.
                        ArrayList<String> mimeBlacklist = new ArrayList<>();
                        mimeBlacklist.add("text/html");
                        intent.putStringArrayListExtra("com.evtatra.pestrepellentsound.extra.UNACCEPTABLE_MIME_TYPES", mimeBlacklist);

                        // This guy will broadcast the completed download.
                        startService(intent);

                        // Marked pending once the request is sent, so a repeated startDownload for
                        // this key returns true without starting a second download.
                        addPendingDownload(key);

                        result = true;
                    }
                } else {
                    // This branch needs an entry whose file exists, so READY is set and
                    // ALREADY_IN_CACHE is sent instead of downloading.
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setState(key, CacheItem.CacheState.READY);

                        android.content.Intent intent = new android.content.Intent();
                        intent.setAction("com.evtatra.pestrepellentsound.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", key);
                        intent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(intent);

                        result = true;
                    }
                }
            }

            // Only a download under way keeps the service in the foreground.
            if (!isPendingDownload(key)) {
                --activeCount;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    /**
     * Proceeds only when NetworkChecker.isConnected() returns true and the map has the key;
     * otherwise it returns false. An entry with an empty path returns true without any change.
     */
    public boolean deleteCachedFile(String key) {
        boolean result = false;

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (NetworkChecker.isConnected()) {
                if (cacheMap.hasItem(key)) {
                    String fileName = cacheMap.getPath(key);

                    if ((fileName != null) && (fileName.length() > 0)) {
                        File file = new File(fileName);
                        if (file.exists()) {
                            // The callback updates the map the file was deleted from, even if the
                            // service has switched maps or been destroyed by then.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            if (success) {
                                                // On success the entry stays in the map, marked as
                                                // not downloaded and READY, and DELETED is sent with
                                                // the old path.
                                                map.setDownloaded(key, false);
                                                map.setState(key, CacheItem.CacheState.READY);

                                                broadcastDeleted(key, fileName);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                                            }
                                        }
                                    });
                            deleteTask.execute(fileName);

                            result = true;
                        } else {
                            // The file does not exist any more, only the metadata is updated.
                            result = true;
                            // The metadata is updated synchronously here, but the DELETED
                            // broadcast is sent only when a file was actually removed.
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                    } else {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
