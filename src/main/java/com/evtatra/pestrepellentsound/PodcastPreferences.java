package com.evtatra.pestrepellentsound;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * This app has no setting for it: it streams what its cache does not hold.
     */
    static StreamType getStreamType(Context context)
    {
        return StreamType.STREAM;
    }
}
