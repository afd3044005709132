/*
 * Downloads run one at a time on the IntentService worker thread, while cancels are recorded from
 * the main thread in a static map keyed by URI. Each request carries FROM_URI, TO_PATH and a
 * TIMESTAMP. onHandleIntent checks the map before starting and between chunks, streams the body to
 * TO_PATH plus ".part", then renames that file into place. Every outcome goes out through
 * LocalBroadcastManager as an intent from intent(), which copies the request's URI, path and cache
 * file name so receivers can tell which download it is about.
 */
package com.evtatra.pestrepellentsound;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. The file is written beside its path and renamed when whole, so
 * a cancelled or failed download leaves no file.
 */
public class FileDownloader extends android.app.IntentService {
    // Per URI, the time of the last cancel: requests made before it are dropped.
    private static final java.util.Map<String, Long> cancelTimes = new java.util.concurrent.ConcurrentHashMap<>();

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread: onHandleIntent would reach it only after the
        // download it is meant to stop.
        if ((intent != null) && "com.evtatra.pestrepellentsound.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String key = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");
            if (key != null) {
                // A cancel without TIMESTAMP is stamped now, so it covers every request for this
                // URI made up to this moment.
                cancelTimes.put(key, intent.getLongExtra("com.evtatra.pestrepellentsound.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(android.content.Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI"));
        // A request is cancelled when it was made at or before the last cancel for its URI. A
        // request stamped 1000 with a cancel at 1500 is dropped, while a new one stamped 2000
        // runs. A request without TIMESTAMP counts as 0 and is covered by any cancel.
        return (cancelTime != null) && (request.getLongExtra("com.evtatra.pestrepellentsound.extra.TIMESTAMP", 0) <= cancelTime);
    }

    @Override
    protected void onHandleIntent(android.content.Intent request) {
        // Only intents without an action are downloads; any action, CANCEL included, ends here.
        if ((request == null) || (request.getAction() != null)) {
            // Nothing is left to do for CANCEL.
            return;
        }
        String key = request.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI");
        java.io.File file = new java.io.File(request.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH"));
        java.io.File part = new java.io.File(file.getPath() + ".part");

        if (isCancelled(request)) {
            broadcast(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.CANCELLED");
            return;
        }
        // Unless OVERWRITE is set, an existing file counts as done and is reported DOWNLOADED
        // without touching the network, with its autoplay extras.
        if (!request.getBooleanExtra("com.evtatra.pestrepellentsound.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(request);
            return;
        }
        broadcast(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADING");

        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(key).openConnection();
            String accept = request.getStringExtra("com.evtatra.pestrepellentsound.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 304 / 100 gives 3, so it is thrown and lands in
            // the catch as ERROR.
            if ((code / 100) != 2) {
                throw new java.io.IOException("HTTP " + code + " for " + key);
            }
            // An error page must not be stored as audio.
            String type = connection.getContentType();
            java.util.ArrayList<String> unacceptable = request.getStringArrayListExtra("com.evtatra.pestrepellentsound.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(java.util.Locale.US))) {
                throw new java.io.IOException("Unacceptable content type " + type + " for " + key);
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Because this starts at 0, the first chunk always produces a PROGRESS broadcast.
            long lastReport = 0;
            java.io.InputStream in = connection.getInputStream();
            java.io.OutputStream out = new java.io.FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked on each chunk so that a cancel stops the transfer within one read.
                    // The loop only breaks here, and the check after it does the cleanup.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        android.content.Intent progress = intent(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.evtatra.pestrepellentsound.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.evtatra.pestrepellentsound.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancel seen in the loop, or one arriving just after it, discards the part file
            // instead of renaming it.
            if (isCancelled(request)) {
                part.delete();
                broadcast(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.CANCELLED");
            } else if (part.renameTo(file) || (file.delete() && part.renameTo(file))) {
                broadcastDownloaded(request);
            } else {
                throw new java.io.IOException("Unable to write " + file);
            }
        } catch (java.io.IOException | RuntimeException e) {
            // Any failure, such as a bad URL, a rejected response or a write error, removes the
            // part file and reports ERROR with the exception's message, which may be null.
            part.delete();
            android.content.Intent error = intent(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.ERROR");
            error.putExtra("com.evtatra.pestrepellentsound.extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private android.content.Intent intent(android.content.Intent request, String action) {
        android.content.Intent intent = new android.content.Intent(action);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", request.getStringExtra("com.evtatra.pestrepellentsound.extra.FROM_URI"));
        intent.putExtra("com.evtatra.pestrepellentsound.extra.TO_PATH", request.getStringExtra("com.evtatra.pestrepellentsound.extra.TO_PATH"));
        intent.putExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(android.content.Intent request, String action) {
        broadcastManager.sendBroadcast(intent(request, action));
    }

    private void broadcastDownloaded(android.content.Intent request) {
        android.content.Intent intent = intent(request, "com.evtatra.pestrepellentsound.FileDownloader.broadcast.DOWNLOADED");
        // The autoplay extras are passed through unchanged, so a receiver can start play on
        // DOWNLOADED, whether the file was just fetched or was already there.
        intent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", request.getBooleanExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", false));
        intent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(intent);
    }
}
