/*
 * Reads the tags of one bundled track on a background thread and hands them to the callback on the
 * main thread. doInBackground opens the first descriptor with a MediaMetadataRetriever and returns
 * what readTags gives. Any runtime failure gives null, which reaches the callback as tags that
 * could not be read.
 */
package com.evtatra.pestrepellentsound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given as an AssetFileDescriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioInfo>
{
    private final AudioInfoCallback callback;

    AssetMetadataTask(AudioInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length are passed because a bundled asset can sit inside a
            // larger package file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // The descriptor is closed whether reading succeeded or failed.
                file.close();
            }
            catch (IOException e)
            {
                // Nothing more can be done with it.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo)
    {
        callback.onAudioInfo(audioInfo);
    }
}
