package com.evtatra.pestrepellentsound;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info for the track-info dialog.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads artist, album and year from a retriever that has its data source, then releases it.
     */
    static AudioInfo readTags(MediaMetadataRetriever retriever)
    {
        AudioInfo info = new AudioInfo();
        info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // The tags are read either way.
        }
        return info;
    }

    private static String text(String tag)
    {
        return (tag != null) ? tag : "";
    }
}
