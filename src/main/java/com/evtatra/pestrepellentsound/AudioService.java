package com.evtatra.pestrepellentsound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. The playlist manager hands it the playlists it loads and expands.
 */
public class AudioService extends Service
{

    /**
     * The names travel in the STATE extra of STATE_CHANGED broadcasts.
     */
    enum PlayerState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
