/*
 * Reads a track's artist, album and year on a background thread and hands the result to the
 * callback on the main thread.
 */
package com.evtatra.pestrepellentsound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given as a URL or a file path.
 */
class FileMetadataTask extends MetadataTask<String, AudioInfo>
{
    private final AudioInfoCallback callback;

    FileMetadataTask(AudioInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Web addresses use the overload that takes a header map, here an empty one; anything
            // else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source that cannot be opened or read ends here, and the callback then receives
            // null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo)
    {
        callback.onAudioInfo(audioInfo);
    }
}
