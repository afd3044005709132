/*
 * Plays a playlist with one MediaPlayer at a time, driven by start intents and by the player's
 * prepared, completion and error callbacks. Each track is opened from the assets, from a
 * downloaded copy held by the bound AudioCacheService, or straight from its URI, and is then
 * prepared asynchronously. Pause, stop and the end of a track store the position through the cache
 * service, and onPrepared can seek back to it. Each state change is copied into the playlist and
 * sent as a local broadcast. A PLAY for a playlist the service does not hold is parked until the
 * manager delivers that playlist.
 */
package com.evtatra.pestrepellentsound;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. The screen binds it and starts it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it
 * plays the playlist it holds with a MediaPlayer and broadcasts each change locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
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

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static AudioService instance;

    /**
     * Taken from the PLAY intent's PLAYER_TYPE extra; the previous value is kept when the extra is
     * absent. It is echoed in every STATE_CHANGED broadcast.
     */
    int playerType;
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release. It guards the calls that need a prepared
     * player: pause, seekTo, the position and duration queries, and storing a position on stop.
     */
    private boolean prepared;
    /**
     * True while the current track is read straight from its URI rather than from an asset or a
     * cached file.
     */
    private boolean streaming;
    /**
     * While set, a track starts where it was last paused or stopped.
     */
    private boolean resumeRequested = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the cached files and the stored play positions.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is the LocalBinder that AudioCacheService returns. Until this runs,
            // cacheService is null, so tracks are neither taken from the cache nor given a stored
            // position.
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheService = null;
        }
    };
    /**
     * Runs posted work on the main thread, where onStartCommand also runs, so playlists delivered
     * from the manager's worker thread are handled there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A PLAY request that waits for the manager to load its playlist.
     */
    private String awaitedPlaylistId;
    /**
     * -1 makes play() fall back to the current track or the first one, as it does for any invalid
     * index.
     */
    private int awaitedTrackIndex = -1;

    /**
     * Called on the manager's worker thread once it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        takeAwaitedPlaylist(playlist);
    }

    /**
     * Called on the manager's worker thread once it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        takeAwaitedPlaylist(playlist);
    }

    /**
     * Captures the running instance; with no instance or a null playlist nothing happens. The id
     * is checked on the main thread, so only the playlist the latest parked PLAY asked for is
     * taken, and taking it clears the wait.
     */
    private static void takeAwaitedPlaylist(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service == null || loaded == null)
        {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId))
                {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Lets the static playlist callbacks reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
        // binding lasts.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unbindService(cacheConnection);
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        // Comparing in this direction means a null intent or a null action matches nothing and
        // falls through to the return.
        if (getPlayAction().equals(action))
        {
            playerType = intent.getIntExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.evtatra.pestrepellentsound.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.evtatra.pestrepellentsound.extra.PLAYLIST_LOAD_INTENT");
            // Play offline may come long after the screen has gone: the playlist is loaded first.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The wait is set before the load intent is sent. Whatever playlist is held now
                // keeps playing until the awaited one arrives.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent drops the wait, so a playlist with that id arriving
                    // later is not taken.
                    awaitedPlaylistId = null;
                }
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null)
            {
                // Any index previous() returns goes to play(), which replaces an invalid one with
                // the current track.
                play(playlist.previous());
            }
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null)
            {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // -1 means no track follows, so NEXT does nothing. Passing it on would make play()
                // replay the current track.
                if (index != -1)
                {
                    play(index);
                }
            }
        }
        // After the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; an invalid index plays the current track, else the first. The
     * paused current track resumes.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            // With current index 3 in a five-track list, play(-1) or play(9) plays track 3; with
            // no valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs the same index, the Paused state and a prepared player. Any other case
        // builds a new player.
        if (index == playlist.getCurrentIndex() && playerState == PlayerState.Paused && prepared)
        {
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the index moves, so at most one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        setState(PlayerState.Preparing);
        Intent textIntent = new Intent("com.evtatra.pestrepellentsound.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.evtatra.pestrepellentsound.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        broadcast(new Intent("com.evtatra.pestrepellentsound.broadcast.TRACK_CHANGED"));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0)
                {
                    // With folder "sounds" and URI "a.mp3", the asset path is "sounds/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            }
            else if (isCached(item))
            {
                mediaPlayer.setDataSource(cacheService.getItemPath(item.uri));
                streaming = false;
            }
            else
            {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
            // Preparation ends in onPrepared or in onError. Until then prepared stays false and
            // the state stays Preparing.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A source that fails to open is reported the same way as a player error: an ERROR
            // broadcast, then stop.
            fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        }
    }

    /**
     * A remote file that the cache holds as downloaded, and whose file is there.
     */
    private boolean isCached(AudioItem item)
    {
        // All four checks are needed: a record whose file has been removed, or which was never
        // downloaded, falls back to streaming.
        return cacheService != null && cacheService.hasItem(item.uri) && cacheService.getItem(item.uri).downloaded
                && new File(cacheService.getItemPath(item.uri)).exists();
    }

    /**
     * Stores where the current track is, for a later resume.
     */
    private void storePosition(int position)
    {
        AudioItem item = getCurrentItem();
        // Without the cache service or a current item, the position is not kept.
        if (cacheService != null && item != null)
        {
            cacheService.setItemPosition(item.uri, position);
        }
    }

    private void pause()
    {
        // Pausing works only from Playing with a prepared player. The position is stored before
        // the player pauses.
        if (playerState == PlayerState.Playing && prepared)
        {
            storePosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // The position can only be read from a prepared player, so an unprepared stop stores
        // nothing.
        if (prepared)
        {
            storePosition(mediaPlayer.getCurrentPosition());
        }
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Both flags are reset even when there was no player to release.
        prepared = false;
        streaming = false;
    }

    /**
     * Broadcasts the error, then stops.
     */
    private void fail(String message)
    {
        Intent intent = new Intent("com.evtatra.pestrepellentsound.broadcast.ERROR");
        intent.putExtra("com.evtatra.pestrepellentsound.extra.ERROR_MESSAGE", message);
        broadcast(intent);
        // stop() releases the player, so the ERROR broadcast goes out before the Stopped state
        // change.
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        prepared = true;
        AudioItem item = getCurrentItem();
        if (resumeRequested && cacheService != null && item != null)
        {
            int position = cacheService.getItem(item.uri).position;
            // A stored position of 0, or one at or past the duration, plays from the start. For
            // example, 30000 in a 20000 ms track is ignored.
            if (position > 0 && position < player.getDuration())
            {
                player.seekTo(position);
            }
        }
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        // A track played to its end starts from the beginning next time.
        storePosition(0);
        // Clearing this keeps the stop() below from reading the finished player's position and
        // storing it over the 0 just stored.
        prepared = false;
        int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (index == -1)
        {
            stop();
        }
        else
        {
            // play() resumes only a paused track, so a repeated track starts again.
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState state)
    {
        playerState = state;
        if (playlist != null)
        {
            // Copied into the playlist, so the state stays with the playlist object.
            playlist.state = state;
        }
        Intent intent = new Intent("com.evtatra.pestrepellentsound.broadcast.STATE_CHANGED");
        intent.putExtra("com.evtatra.pestrepellentsound.extra.STATE", state.name());
        intent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every local broadcast carries CATEGORY_DEFAULT, so receivers can filter on it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    void setResumeRequested(boolean resumeRequested)
    {
        this.resumeRequested = resumeRequested;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem()
    {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    PlayerState getPlayerState()
    {
        return playerState;
    }

    boolean isPrepared()
    {
        return prepared;
    }

    boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    boolean isStreaming()
    {
        return streaming;
    }

    /**
     * In milliseconds; -1 while nothing is prepared.
     */
    int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition()
    {
        // Gives -1 before preparing, like getDuration.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The current item's title, else its URI; "" without one.
     */
    String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        if (item == null)
        {
            return "";
        }
        // An empty or null title falls back to the URI.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    void seekTo(int position)
    {
        if (prepared)
        {
            // Ignored before preparing. A seek that happens sends POSITION_CHANGED with the new
            // position.
            mediaPlayer.seekTo(position);
            Intent intent = new Intent("com.evtatra.pestrepellentsound.broadcast.POSITION_CHANGED");
            intent.putExtra("com.evtatra.pestrepellentsound.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            // Stored on the playlist, so it goes with it. Without a playlist the call is ignored,
            // and getRepeatMode then gives OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction()
    {
        // onStartCommand matches an intent's action against these strings.
        return "com.evtatra.pestrepellentsound.audio.action.PLAY";
    }

    String getPauseAction()
    {
        return "com.evtatra.pestrepellentsound.audio.action.PAUSE";
    }

    String getStopAction()
    {
        return "com.evtatra.pestrepellentsound.audio.action.STOP";
    }

    String getPreviousAction()
    {
        return "com.evtatra.pestrepellentsound.audio.action.PREVIOUS";
    }

    String getNextAction()
    {
        return "com.evtatra.pestrepellentsound.audio.action.NEXT";
    }
}
