/*
 * Shows one screen's playlist of audio tracks, drives playback through a bound AudioService and
 * keeps each row's cache state in step with a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks the playlist manager service to load or expand it,
 * which later answers by local broadcast. onStart binds both services and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them. The service connections hand a
 * playlist to the player or adopt the player's, replay any pending auto-play, and start a
 * background pass over the rows' cache status. The playlist, audioService and audioCacheService
 * fields are shared by the click handlers, receivers and tasks, while shuffle and repeat modes and
 * the list scroll position are kept in shared preferences.
 */
package com.evtatra.pestrepellentsound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides being the screen, the activity is the click listener for every control button and
 * receives the track adapter's row-click and context-menu callbacks.
 */
public class Audio536133 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; comparing it
     * with the no_track string decides whether later updates may overwrite or blank the title, and
     * it is saved in instance state.
     */
    private String statusText;
    /**
     * The trackInfo fields hold what dialog 2 displays; they survive recreation through
     * onSaveInstanceState and onCreate, and trackInfoScrollY restores the description's scroll
     * offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * View inflated for dialog 2 in onCreateDialog; until then refreshTrackInfoView has nothing to
     * fill and does nothing.
     */
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; a restored true value
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched for dialog 3; it is parcelled into instance state, and
     * its presence on restore counts as showing track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight for dialog 3; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Written by buildTrackInfoHtml and read by isHtmlChanged; volatile so a write from one thread
     * is seen by a read on another.
     */
    volatile String lastTrackInfoHtml;
    /**
     * When set and no auto-play index is waiting, the first track is played once both the service
     * and the playlist are ready; onServiceConnected and refreshPlaylistView clear it after
     * acting.
     */
    private boolean reloadPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Player service obtained from the binder in onServiceConnected; most control paths check it
     * for null and do nothing or fall back to local playlist changes without it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a connection that is pending.
     */
    private boolean serviceBindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run there and may touch views and show dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The runnable flips the current-time label between visible and invisible on each run;
     * startBlinking posts it through the blinker's handler and interval, and stopBlinking removes
     * it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not be looked up yet or may have been dropped, in which case the tick
            // does nothing.
            if (currentTimeView == null)
            {
                return;
            }
            // blinkVisible alternates on every run, so starting from false the label goes
            // invisible, then visible, then invisible again.
            int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and
     * whichever of onServiceConnected or refreshPlaylistView acts on it resets it to -1 so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Tint colours for the control bar; applyThemeColors replaces both from the toolbar theme in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share choices.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Local (in-process) broadcast manager obtained in onCreate; all three receivers are
     * registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist shown by this screen; it may be replaced by the service's own object when their
     * contents match, or by the one the playlist manager delivers.
     */
    private Playlist playlist;
    /**
     * Position of this class in the activity_000_classes array, looked up once in onCreate; the
     * share actions pass it to ActivityTitleHelper for a fallback label.
     */
    private int activityIndex = -1;
    /**
     * When true the playlist is loaded, expanded and saved through the playlist manager service
     * instead of being built from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Menu item whose action view is expanded while the playlist is being expanded; null when the
     * refresh entry was removed or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh action before the menu existed, so
     * onCreateOptionsMenu can replay it; also saved in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Ringtone kind chosen from the context menu (1 ringtone, 2 notification, 3 alarm) and the
     * track index, held across the confirm dialog, the settings screen and the permission
     * callback; -1 means nothing pending, and the kind doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set from bindService's result in onStart and by the cache connection callbacks, so onStart
     * binds at most once and onStop knows to unbind.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheRef;
    private AudioCacheService audioCacheService;
    /**
     * Background cache-status pass started on each cache-service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Streaming preference re-read on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the current one
     * rather than creating another Toast.
     */
    private Toast toast = null;

    /**
     * Row list of tracks; its TrackAdapter is created on the first refreshPlaylistView and then
     * only given new playlists.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background colour of the control bar once the toolbar swatch arrives.
     */
    private int toolbarColor;

    private static boolean enabled = true;
    /**
     * Shared checker consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    ////////////////////////////////////////////////////////////////////////////////
    // Cache synchronization background task for auto-updating cached item status.
    ////////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute, as
         * doInBackground dereferences it immediately.
         */
        Audio536133 host;

        /**
         * Reconciles every row's cache record with the files on storage and, when the player
         * service is bound, with what it is playing, returning whether any record changed so
         * onPostExecute knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Becomes true on any status or flag write, even one that sets the same value again,
            // because the list refresh only needs to be a superset.
            boolean changed = false;

            // With no playlist or no cache service there is nothing to compare, and the result
            // false leaves the list as it is.
            if (host.playlist == null)
            {
                return Boolean.valueOf(changed);
            }
            AudioCacheService cacheService = host.audioCacheService;
            if (cacheService == null)
            {
                return Boolean.valueOf(changed);
            }

            // Cached files only count as present while external storage is mounted read-write or
            // read-only; otherwise every downloaded record is treated as missing its file.
            String state = Environment.getExternalStorageState();
            boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            // Whether queued items may start downloading is decided once per pass, not per item.
            boolean mayDownload = NetworkChecker.canDownload();
            // Without a player service only the files are checked; the else branch adds queue and
            // playback handling.
            if (host.audioService == null)
            {
                // Make sure the cache status of all items is correct.
                int trackCount = host.playlist.size();
                // The loop checks for cancellation on each item so onStop can end a long pass
                // early.
                for (int i = 0; i < trackCount && !isCancelled(); i++)
                {
                    AudioItem item = host.playlist.getItem(i);
                    if (item != null)
                    {
                        String fromUri = item.uri;
                        // Items the cache service has no record of are skipped.
                        if (cacheService.isItemAvailable(fromUri))
                        {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            // A record flagged downloaded whose file cannot be found loses the
                            // flag.
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = false;
                                if (externalStorageAvailable)
                                {
                                    fileExists = host.cacheFileExists(cacheItem.fileName);
                                }
                                if (!fileExists)
                                {
                                    cacheService.setItemDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // The item is marked DOWNLOADED; check that its file still exists.
                                boolean fileExists = false;
                                if (externalStorageAvailable)
                                {
                                    fileExists = host.cacheFileExists(cacheItem.fileName);
                                }
                                // A record with DOWNLOADED status but no downloaded flag gets the
                                // flag if the file exists, otherwise its status drops to NONE.
                                if (fileExists)
                                {
                                    // The file exists. OK.
                                    cacheService.setItemDownloaded(fromUri, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Update the status of playing or paused tracks.
                AudioItem currentTrack;
                // Row states only reflect the player when the service's playlist has the same
                // content as this one.
                boolean playlistMatch = host.playlist.isSameAs(host.audioService.getPlaylist());
                if (playlistMatch)
                {
                    currentTrack = host.audioService.getCurrentItem();
                }
                else
                {
                    // When the service is on another playlist, rows are compared with an empty
                    // item instead of that playlist's track.
                    currentTrack = AudioItem.emptyItem();
                }

                int trackCount = host.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++)
                {
                    AudioItem item = host.playlist.getItem(i);
                    if (item != null)
                    {
                        String fromUri = item.uri;
                        boolean currentMatch = false;
                        if (currentTrack != null && item.uri != null && currentTrack.uri != null)
                        {
                            // Rows match the playing track by cache name, case-insensitively, so
                            // two URIs that map to the same cache name count as the same track.
                            String itemToCacheName = AudioItem.getCacheName(item.uri);
                            String currentPlayingName = AudioItem.getCacheName(currentTrack.uri);
                            currentMatch = itemToCacheName.equalsIgnoreCase(currentPlayingName);
                        }

                        if (cacheService.isItemAvailable(fromUri))
                        {
                            CacheItem cacheItem = host.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = false;
                                if (externalStorageAvailable)
                                {
                                    fileExists = host.cacheFileExists(cacheItem.fileName);
                                }
                                if (!fileExists)
                                {
                                    cacheService.setItemDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // The item is marked DOWNLOADED; check that its file still exists.
                                boolean fileExists = false;
                                if (externalStorageAvailable)
                                {
                                    fileExists = host.cacheFileExists(cacheItem.fileName);
                                }
                                if (fileExists)
                                {
                                    // The file exists. OK.
                                    cacheService.setItemDownloaded(fromUri, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            // A queued, downloadable, non-live item starts downloading only when
                            // the network check allowed it; live streams never do.
                            if (mayDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                // Item is queued for download; start downloading it if allowed.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // Item is marked as playing.
                                if (!playlistMatch || !currentMatch)
                                {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row takes the player's live state, for example STREAMING
                        // while a track plays from the network, PLAYING when it plays otherwise,
                        // PAUSED when paused; a stopped player leaves it unchanged.
                        if (playlistMatch && currentMatch)
                        {
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming())
                                {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (host.audioService.isPaused())
                            {
                                cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread and redraws every row only when the task was not cancelled,
         * something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && host.playlistView != null)
            {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is undone on cancel; writes already made to the cache service stay.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Methods which handle responses from service objects.
    ////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, which may yield null, then refreshes the
        // controls and resumes blinking if this playlist is paused in the player.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            // If the player already holds a non-empty playlist with the same content, the activity
            // adopts that object so both share one cursor and state; if the player holds none or
            // an empty one, ours is handed over; a non-empty different playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                // Adopt the service playlist if it matches, otherwise hand ours to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every call site in this class sets player type 0 and clears the resume
                        // request before driving the player.
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        TrackAdapter trackAdapter = (TrackAdapter) playlistView.getAdapter();
                        if (trackAdapter != null)
                        {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                }
                // A pending auto-play index wins over a pending reload; whichever runs, both are
                // cleared so neither fires again on a later connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Icons follow the modes stored in preferences, not the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    // Methods which handle responses from AudioCache service objects.
    ////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Stores the cache service, points it at this screen's cache file, queues a merge of the
        // screen's own cache file, then starts a cache-status pass.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            String classFilename = "audio_cache.dat";
            if (classFilename.length() > 0)
            {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService.cacheMap != null)
                {
                    // When the service is switching away from another non-empty file, that file's
                    // map is registered and saved before the switch; with no current file name the
                    // switch passes true, and with no map at all it passes false.
                    if (!classFilename.equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0)
                        {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentCache(classFilename, false);
                        }
                        else
                        {
                            cacheService.setCurrentCache(classFilename, true);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentCache(classFilename, false);
                }
            }

            AudioCacheService mainCacheService = audioCacheService;
            String appFilename = "Audio536133_cache.dat";
            // The screen's own cache file is merged into the current one and then deleted by
            // AudioCacheLoader, unless the service reports it not found or it is already the
            // current file.
            if (appFilename.length() > 0 && !AudioCacheService.isNotFound(mainCacheService, appFilename))
            {
                if (!appFilename.equals(mainCacheService.currentFilename))
                {
                    Intent loadAndMergeIntent = new Intent(mainCacheService, AudioCacheLoader.class);
                    loadAndMergeIntent.putExtra("com.evtatra.pestrepellentsound.extra.FILENAME", appFilename);
                    loadAndMergeIntent.putExtra("com.evtatra.pestrepellentsound.extra.MERGE_AND_DELETE", true);
                    mainCacheService.startService(loadAndMergeIntent);
                }
            }

            // Bring the rows' cache state in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio536133.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // audioCacheService is not cleared here, so code that checks it for null keeps using
            // the last instance.
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Redraws the seek bar and time label, then reposts itself every second for as long as the
     * service reports playing. Once playback stops, the chain ends until updateControls posts it
     * again. A position of -1 is shown as 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }
            // The service reports -1 when it has no position, which is shown as 0:00.
            int playPosition = audioService.getCurrentPosition();
            if (playPosition != -1)
            {
                seekBar.setProgress(playPosition);
                setCurrentTime(TimeFormat.format(playPosition));
            }
            else
            {
                seekBar.setProgress(playPosition);
                setCurrentTime("0:00");
            }
            // Reposting only while playing means a pause or stop ends the one-second chain by
            // itself.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    // Handle user interaction events.
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
    }

    /**
     * Entries carry the action in their group id and the track's playlist position as their item
     * id, which is exactly what onContextItemSelected switches on and reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                // Track info is offered only for a row with an item; the sound and share entries
                // depend only on their flags and a valid position.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, as judged by hasTelephony.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index; every case that breaks
     * out still reaches the final return true, so only item id -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i = null;
        String msg = null;
        String label = null;
        int duration = Toast.LENGTH_SHORT;

        int groupId = item.getGroupId();
        int menuItemId = item.getItemId();

        if (menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (groupId)
        {
            case 1: // Ringtone
                // The ringtone, notification and alarm cases share one flow: with settings already
                // writable they go straight to the storage permission step, otherwise they ask for
                // write-settings access first, and both record the kind and index.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(1, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                    return true;
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(2, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                    return true;
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(3, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                    return true;
                }
                break;
            case 4: // Share...
                if (shareAllowed)
                {
                    i = null;
                    msg = null;
                    // Shares the row's title, album, artist, year and URL as plain text through
                    // the system chooser; a missing playlist or item shows an error toast instead.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            msg = buildNowPlayingText(audioItem);
                            // If the built text is empty the screen's title is shared as a
                            // fallback.
                            if (msg.length() == 0)
                            {
                                label = ActivityTitleHelper.getTitle(this, activityIndex);
                                msg = getString(R.string.listening_to, label);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            duration = Toast.LENGTH_LONG;
                        }
                    }
                    else
                    {
                        msg = getString(R.string.error_no_playlist);
                        duration = Toast.LENGTH_LONG;
                    }
                    if (i != null)
                    {
                        startActivity(i);
                    }
                    else if (msg != null)
                    {
                        Toast.makeText(this, msg, duration).show();
                    }
                    return true;
                }
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        // onPrepareDialog for dialog 3 reads this item to start the metadata task,
                        // so it must be set before showDialog.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Play offline
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two request codes from RequestCodes.next() keep these two PendingIntents
                        // distinct from each other and from earlier ones built from equal intents.
                        int handlerId = RequestCodes.next();
                        final String url = audioItem.uri;
                        String titleString = audioItem.title;
                        // The play intent names the track, player type, playlist id and manager
                        // prefix, and carries a PendingIntent that loads the saved playlist, so
                        // the player can rebuild its playlist after the download.
                        Intent playIntent = new Intent("com.evtatra.pestrepellentsound.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evtatra.pestrepellentsound.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYLIST_MANAGER_PREFIX", Audio536133_PlaylistManager.getActionPrefix());
                        if (titleString != null && !titleString.isEmpty())
                        {
                            playIntent.putExtra("com.evtatra.pestrepellentsound.extra.TITLE", titleString);
                        }
                        Intent loadIntent = Audio536133_PlaylistManager.createLoadIntent(this, "Audio536133_playlist.json");
                        // This pending intent will load the playlist and start the player service.
                        PendingIntent loadPendingIntent = PendingIntent
                                .getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Pending intent that starts playback once the download is done.
                        PendingIntent pendingActivityIntent = PendingIntent
                                .getService(this, handlerId, playIntent, 0);
                        // The play intent is handed to the cache service as the action to run when
                        // the download finishes; a bound service takes it directly, otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries it.
                        if (pendingActivityIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(url, false, true, pendingActivityIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.evtatra.pestrepellentsound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", url);
                                cacheIntent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY_INTENT", pendingActivityIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return true;
                    }
                }
                break;
            case 12: // Cache track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    // Caching downloads without auto-play; live streams and non-downloadable items
                    // fall through without action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.evtatra.pestrepellentsound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.evtatra.pestrepellentsound.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // Cancel download
                // A cancel is sent only for items queued or downloading; it goes to FileDownloader
                // with the current time and the current cache file name.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = audioItem.uri;
                        if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0)
                        {
                            CacheItem.CacheState cacheState = cacheService.cacheMap.getStatus(fromUri);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.evtatra.pestrepellentsound.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.evtatra.pestrepellentsound.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evtatra.pestrepellentsound.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14: // Play
            case 15: // Play now
            {
                playTrack(menuItemId);
                return true;
            }
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the player is on this playlist and the chosen
                    // row is its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                    {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                    {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18: // Reset position
                boolean handled = false;
                if (audioService != null && playlist != null)
                {
                    // When the row is the one playing it is rewound in the player and its stored
                    // position is zeroed; otherwise only the stored position is zeroed, which
                    // needs a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                    {
                        // This playlist is playing. Rewind playback.
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getItemUri(menuItemId), 0);
                        }
                        handled = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getItemUri(menuItemId), 0);
                            handled = true;
                        }
                    }
                }
                // The list is redrawn so the row shows its reset position; without an adapter
                // control still ends in the final return true.
                if (handled)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent to start it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evtatra.pestrepellentsound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evtatra.pestrepellentsound.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play, pause and stop need the player service; previous and next go to the player only while
     * it is on this playlist and otherwise just move this playlist's cursor; shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }
            // Play always hands this playlist to the player and starts at its current index, or
            // index 0 with no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int startIndex = 0;
            if (playlist != null)
            {
                startIndex = playlist.getCurrentIndex();
            }
            playIntent.putExtra("com.evtatra.pestrepellentsound.extra.TRACK_INDEX", startIndex);
            playIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", 0);
            startService(playIntent);
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist is false without a service, so audioService is non-null inside
            // this branch.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Moving the cursor locally only changes which row is highlighted; nothing
                    // plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            String msg = getString(R.string.audio_shuffle_is_on);
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            }
            else
            {
                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String msg = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF: // Go to ONE_TRACK
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK: // Go to ALL_TRACKS
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS: // Go to OFF
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Methods which handle broadcasts from services.
    ////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Acts on player broadcasts only while the player is on this playlist, so playback from
         * another playlist leaves this screen's controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.evtatra.pestrepellentsound.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.STATE");
                int playerType = intent.getIntExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws
                // for any other string.
                AudioService.PlayerState s = AudioService.PlayerState.valueOf(stateName);
                switch (s)
                {
                    // While preparing, the title comes from the player and progress restarts at
                    // zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls re-reads duration and position and restarts the
                        // one-second progress ticker.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // The seek bar is dropped in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so their playing or paused marks
                // follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evtatra.pestrepellentsound.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    return;
                }
                int position = intent.getIntExtra("com.evtatra.pestrepellentsound.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else if ("com.evtatra.pestrepellentsound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playingText = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.NOW_PLAYING_TEXT");
                String displayText = "";
                // Empty text shows no_track; otherwise a stopped player blanks the title unless
                // the title already reads no_track.
                if (playingText == null || playingText.length() == 0)
                {
                    displayText = getString(R.string.no_track);
                }
                else
                {
                    displayText = playingText;
                    if (audioService != null)
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            displayText = "";
                        }
                    }
                }
                setTrackTitle(displayText);
            }
            else if ("com.evtatra.pestrepellentsound.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.evtatra.pestrepellentsound.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.evtatra.pestrepellentsound.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evtatra.pestrepellentsound.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.evtatra.pestrepellentsound.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here.
            }
        }
    }

    /**
     * Adopts playlists delivered by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist is loaded.
                boolean shouldSync = false;
                // Checked before the playlist field is replaced, so it compares the player's
                // playlist with the previous one: the player follows the new playlist only if it
                // had none or was on the old content.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    shouldSync = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's playlist replaces ours but keeps the modes stored in preferences,
                // is synced to the player, shown, and saved back through the manager.
                Playlist pl = Audio536133_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (shouldSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls are refreshed and the blinker restarted because the new playlist
                    // object may now match a paused player.
                    updateControls();
                    // Start the blinker if playback of this playlist is paused.
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlayerState currentPlayerState = audioService.getPlayerState();
                            if (currentPlayerState == AudioService.PlayerState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // PlaylistManagerService was unable to load the playlist. Expand it.
                expandPlaylist();
            }
            else if ("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist manager has finished expanding the playlist.
                boolean shouldSync = false;
                // Same adoption as for a loaded playlist, except the result is not saved here and
                // the refresh action is hidden even when no playlist came back.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    shouldSync = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio536133_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error hides the refresh action.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Misc helper methods.
    ////////////////////////////////////////////////////////////////////////////////
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives newPlaylist to the player, first carrying over the player's current track and
        // state; when the player holds a different playlist object that is not equal to ours, the
        // hand-over only happens if it has the same content as newPlaylist.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            if (playlist != servicePlaylist && !servicePlaylist.equals(playlist))
            {
                // Playlists are different. Only sync them if they reference the same content.
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // The player's own index is reused when it still points at the item being played;
                // otherwise that item is searched in newPlaylist, first by equals, then by URI
                // ignoring case.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    // Find the track the service is playing in the new playlist.
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (currentItem != null)
                    {
                        if (newPlaylist.items != null)
                        {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(n)))
                                {
                                    currentIndex = n;
                                    break;
                                }
                            }
                        }
                        if (currentIndex == -1)
                        {
                            String currentUri = currentItem.uri;
                            if (newPlaylist.items != null && currentUri != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (currentUri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                    {
                                        currentIndex = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index not found stays -1 and leaves newPlaylist's cursor unchanged; for
                // example a track at index 4 of the old list found at index 2 of a reordered list
                // becomes current at 2.
                if (newPlaylist.isValidIndex(currentIndex))
                {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Set the state of the UI playlist to match the service.
            newPlaylist.state = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state name and
     * current index in this activity's own preferences; refreshPlaylistView scrolls back to the
     * stored row.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    /**
     * Shuffle off shows the plain shuffle drawable in the accent tint; shuffle on keeps the
     * drawable and switches to the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView icon = findViewById(R.id.indicator_shuffle);
        if (icon == null)
        {
            return;
        }
        switch (mode)
        {
            default:
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on this playlist and on the player's, persists it and shows the message if one
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles this playlist each time, so toggling off and on
                // gives a new order.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // The player copies our shuffle order when it has no items or the same number,
                    // for example ten and ten, so both walk the same order; otherwise it shuffles
                    // on its own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back before any other
                // source.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the accent tint, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain drawable, both in the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon == null)
        {
            return;
        }
        int repeatColor = normalColor;
        switch (mode)
        {
            default:
            case OFF:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = accentColor;
                break;
            case ONE_TRACK:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = normalColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatColor = normalColor;
                break;
        }
        icon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the player and this playlist, updates the icon, persists it under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL when absent; the playlist and player
     * are asked only when no preferences object is returned, and an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String modeString;
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String modeString;
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, separate from the
     * per-activity preferences used by savePlaybackState.
     */
    private SharedPreferences getAppPreferences()
    {
        String prefsName = "com.evtatra.pestrepellentsound.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The text is recorded before the view check, so it is kept and saved even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and looked up again after onStop or playTrack drop it.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the player is
     * on this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingCurrentPlaylist = false;

        if (playing)
        {
            isPlayingCurrentPlaylist = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares content, not whether anything is actually playing; false whenever the service or
     * playlist is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return isPlayingCurrentPlaylist;
    }

    /**
     * Called from the background cache pass; false without a cache service or with a null or empty
     * name.
     */
    boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startBlinking()
    {
        if (blinker == null)
        {
            return;
        }
        if (!blinker.running)
        {
            blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
            blinker.running = true;
        }
    }

    /**
     * Without the time label it returns early, leaving the task posted and the running flag set.
     */
    private void stopBlinking()
    {
        if (blinker == null)
        {
            return;
        }
        if (currentTimeView == null)
        {
            return;
        }
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Re-finds the seek bar on each call, then either resets every control when the player is
     * absent or on another playlist, or mirrors the player's duration, position and title and
     * rearms the progress ticker.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);

            // Update the seek bar.
            if (audioService.isPrepared())
            {
                // Duration becomes the seek bar maximum, so progress values are in the player's
                // position units.
                int maxTime = audioService.getDuration();
                seekBar.setMax(maxTime);
                // The title is only replaced when none is showing or it reads no_track, so an
                // error message set earlier stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                String timeText;
                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    timeText = TimeFormat.format(currentTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                {
                    timeText = TimeFormat.format(totalTime);
                }
                else
                {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                // The ticker is started only while playing; a paused or stopped player leaves the
                // bar still.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A listener is attached on every call; user drags update the time label and only seek
            // the player while it is on this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Update the buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the cursor, then plays only if the adapter's playlist has an item at the index and the
     * service is bound; the item is read from the adapter's playlist, which may be the player's
     * object after adoption.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        TrackAdapter trackAdapter = (TrackAdapter) playlistView.getAdapter();
        if (trackAdapter != null && trackAdapter.playlist != null)
        {
            audioItem = trackAdapter.playlist.getItem(index);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evtatra.pestrepellentsound.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title view reference makes the next title update look it up again.
            trackTitleView = null;
            // If the service is not connected yet, the play intent is also bound so
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
     * savePlaybackState, then acts on a pending auto-play or reload.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            TrackAdapter adapter = new TrackAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to last position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        boolean isStopped = false;
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                // Auto-play starts only when the player is stopped, or paused on another playlist;
                // in any other case it is dropped, for example while another playlist plays,
                // autoPlayTrack still becomes -1.
                if (isStopped || (audioService.isPaused() && !match))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (reloadPending)
            {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !match))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending the method ends here, leaving reloadPending as it is.
                return;
            }
            reloadPending = false;
        }
    }

    private void savePlaylist()
    {
        // The playlist is passed through Audio536133_PlaylistManager.setCurrentPlaylist before the
        // SAVE intent starts, so the service finds it there.
        Intent savePlaylist = new Intent("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.SAVE", null, Audio536133.this, Audio536133_PlaylistManager.class);
        savePlaylist.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", "Audio536133_playlist.json");
        Audio536133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Builds an empty automatic playlist with the stored modes, makes it the manager's current
     * playlist and asks the manager to fill it from the four track resource arrays and save it;
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536133_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio536133/playlist_977195_856181_536133";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.className = this.getClass().getName();
        Playlist pl = pb.build();
        Audio536133_PlaylistManager.setCurrentPlaylist(pl);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536133_track_files);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536133_track_titles);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536133_track_descriptions);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536133_track_types);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", "Audio536133_playlist.json");
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshAction();
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending kind and track, then either saves at once when storage permission is
     * held, or asks for it with the kind as request code; the answer returns through
     * onRequestPermissionsResult.
     */
    private void requestSavePermission(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the prompt comes first and only
            // its positive button requests the permission; any other button or cancel clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before asking again.
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int button)
                                      {
                                          switch (button)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                                  ActivityCompat.requestPermissions(Audio536133.this, new String[]{permission}, pendingPermissionType);
                                                  break;
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed; request the permission.
                String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (pendingPermissionType)
            {
                case 3:
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * From API 23 changing system sounds needs the separate write-settings grant; earlier versions
     * need no such grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending kind and track and, on confirmation, opens the system write-settings
     * screen for this package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int button)
                              {
                                  switch (button)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.evtatra.pestrepellentsound"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    /**
     * After the settings screen, a granted write access continues with the storage permission step
     * for the same pending kind and track; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // This request was granted.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    // Call the method again to actually show the save permission request.
                    requestSavePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                // This request was denied.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds set by requestSavePermission; a grant saves the
     * pending track, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds the URI for URL items,
     * uses the URI alone when there is no title, and always wraps the result in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String msg = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                msg = audioItem.title;
                // For example title "Track", no album, artist "Artist" and year "2001" gives
                // "Track (Artist, 2001)"; with only a year it is "Track (2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    msg = audioItem.title + " (";
                    if (hasAlbum)
                    {
                        msg += album;
                        if (hasArtist)
                        {
                            msg += ", " + artist;
                            if (hasYear)
                            {
                                msg += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                msg += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            msg += artist;
                            if (hasYear)
                            {
                                msg += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                msg += year;
                            }
                        }
                    }
                    msg += ")";
                }
                if (audioItem.isUrl())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    msg = audioItem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * A missing telephony manager counts as telephony; only a phone type of NONE returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Refuses with a toast when external storage is not mounted read-write, the playlist or item
     * is missing, the track is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService gets the item, folder and kind.
     */
    private void saveAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // No external storage.
            String ringtoneLabel = getRingtoneTypeLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String ringtoneLabel = getRingtoneTypeLabel(type);
                    String msg = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                // No item in selected position.
                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            // No playlist.
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        Intent saveIntent = new Intent(this, SetRingtoneService.class);
        saveIntent.putExtra("com.evtatra.pestrepellentsound.SetRingtoneService.AUDIO_ITEM", audioItem);
        saveIntent.putExtra("com.evtatra.pestrepellentsound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        saveIntent.putExtra("com.evtatra.pestrepellentsound.SetRingtoneService.RINGTONE_TYPE", type);
        startService(saveIntent);
    }

    /**
     * Maps the three RingtoneManager kinds to their labels and throws for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int stringId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Empty or null messages are ignored; the Toast is created once, on first use.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() == 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * With the menu item available the action view expands now; otherwise refreshSpinning makes
     * onCreateOptionsMenu do it once the menu exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * maxAge bounds how old a saved playlist may be; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistManagerIntent = new Intent("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.LOAD", null, this, Audio536133_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", "Audio536133_playlist.json");
        playlistManagerIntent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // State machine and other activity overrides.
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the control bar, wires the buttons and list, finds this class's index, restores
        // saved state, reads the auto-play extra, then either starts loading the playlist or
        // builds it directly, and finally sets the volume stream, ad, rotation and colours.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536133_activity_title);
        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up controls.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // Set up playlist view.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (activityIndex == -1)
        {
            String[] activityArray = getResources().getStringArray(R.array.activity_000_classes);
            String myClass = getClass().getName();
            String pkg = getPackageName();
            // Each array entry is prefixed with the package, so an entry "Audio536133" matches the
            // class name "com.evtatra.pestrepellentsound.Audio536133".
            for (int n = 0, count = activityArray.length; n < count; n++)
            {
                String test = pkg + "." + activityArray[n];
                if (myClass.equals(test))
                {
                    activityIndex = n;
                    break;
                }
            }
        }

        // Handle saved activity state.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending track means the info dialog was being prepared, which counts as
            // showing track info for the load below.
            if (pendingTrackItem != null)
            {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle incoming intent.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Create playlist.
        reloadPending = false;
        // While the manager is already loading, the existing request is awaited and its broadcast
        // delivers the playlist; otherwise an expandable playlist is requested and a fixed one is
        // built from the resource arrays and shown at once.
        if (!Audio536133_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A saved playlist older than one day is reloaded. Restoring a track-info dialog
                // passes 0 instead.
                long maxAge = isShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Audio536133/playlist_977195_856181_536133";
                pb.builderSource = Playlist.PlaylistBuilder.BuilderSource.RESOURCE_ARRAYS;
                Resources res = getResources();
                String[] paths = res.getStringArray(R.array.Audio536133_track_files);
                String[] titles = res.getStringArray(R.array.Audio536133_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio536133_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio536133_track_types);
                pb.setTracks(paths, titles, descriptions, types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.className = this.getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the values restored
                // above are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // PlaylistManagerReceiver will be called when the PlaylistManager finishes.
            if (Audio536133_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Get the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio536133_activity_title);
    }

    /**
     * Saves the track-info fields, dialog flags, refresh flags and title; the description's scroll
     * offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's last status decides the next
     * step: after an expansion the playlist is expanded again, after a save it is reloaded with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio536133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player with a START intent and the cache service, registers the three receivers
     * once each on the local broadcast manager, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current streaming preference.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind the AudioService.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.evtatra.pestrepellentsound.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evtatra.pestrepellentsound.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the AudioCacheService.
        if (!cacheBound)
        {
            // The bind result is kept, so a failed bind is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the AudioServiceReceiver receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtatra.pestrepellentsound.broadcast.STATE_CHANGED");
            filter.addAction("com.evtatra.pestrepellentsound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evtatra.pestrepellentsound.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtatra.pestrepellentsound.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtatra.pestrepellentsound.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create the SetRingtoneService receiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtatra.pestrepellentsound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtatra.pestrepellentsound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create the PlaylistManagerReceiver receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI.
        updateControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll position and playback state are written on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Always save the current playlist state.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views so no callback
     * touches them while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio536133_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // Disconnect from the CacheSync background task.
        if (cacheSyncTask != null)
        {
            // Cancelling with interruption also makes the item loop stop at its next isCancelled
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService, also when its connection has not arrived yet.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the AudioCacheService.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Remove broadcast receiver for audio status broadcasts.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove broadcast receiver for SetRingtoneService broadcasts.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove broadcast receiver from PlaylistManagerService broadcasts.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the reference to the track title view so we don't try to update it.
        trackTitleView = null;

        // Clear the reference to the seek bar so we don't try to update it.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any metadata fetch and drops the player reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Share is shown as an always-visible action unless hidden; the refresh entry stays only when
     * needRefresh is set, and a refresh requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleSubMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleSubMenuItemId);
                if (shuffleSubMenuItem != null)
                {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatSubMenuItem != null)
                {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions set handled; the shuffle entries apply the mode but leave handled false, so the
     * item is also passed to the superclass and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String msg = null;
        String label = null;
        Intent i = null;
        boolean handled = false;

        int menuItemId = item.getItemId();
        switch (menuItemId)
        {
            // This entry always answers with the no_current_track message.
            case R.id.goto_current_track:
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the rebuilt list returns to the
                // same rows.
                savePlaybackState();
                expandPlaylist();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                msg = "";
                // Sharing prefers the player's now-playing text and URL when it is prepared,
                // otherwise the playlist's current item, and finally the screen title.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(currentItem);
                }
                if (msg.length() == 0)
                {
                    label = ActivityTitleHelper.getTitle(this, activityIndex);
                    msg = getString(R.string.listening_to, label);
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView; dialog 3 is a progress spinner
     * whose cancel stops the metadata task and removes the dialog so a fresh one is built next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio536133.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(Audio536133.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Dialog 2 is refilled each time it shows; dialog 3 starts the metadata task for
     * pendingTrackItem, whose listener later calls back with the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                refreshTrackInfoView();
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // For a live stream the stream metadata task runs only when isHtmlChanged allows
                // it; otherwise the info dialog opens at once with an empty status.
                if (item.type.isLiveStream())
                {
                    if (isHtmlChanged(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new AudioItemListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastStatus.empty());
                    return;
                }
                pendingTrackItem = item;
                AudioItemLoadedCallback listener = new AudioItemLoadedCallback(this, item);
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        String folderName = playlist.folder;
                        // Asset tracks are opened under the playlist folder, so folder "tracks"
                        // and URI "a.mp3" open "tracks/a.mp3"; an empty folder leaves the URI as
                        // is.
                        if (folderName != null && !"".equals(folderName))
                        {
                            url = folderName + "/" + url;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // item-loaded runnable is posted without metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new AudioItemLoadedRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track has its URI read by the file metadata task.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the error runnable is posted instead.
            if (uiHandler != null)
            {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows the track-info fields in the info dialog's view, once that exists. An empty field
     * hides its heading and rule too.
     */
    void refreshTrackInfoView()
    {
        // Each optional field shares one pattern: with text, its heading, rule and text are shown;
        // without, all three are hidden.
        View view;
        if (trackInfoView != null)
        {
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                String infoTitle = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    infoTitle = trackInfoTitle;
                }
                else
                {
                    infoTitle = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(infoTitle);
            }
            // Set up artist view.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View textViewBar = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.GONE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Set up album view.
            view = trackInfoView.findViewById(R.id.album_heading);
            textViewBar = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.GONE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // Set up year view.
            view = trackInfoView.findViewById(R.id.year_heading);
            textViewBar = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.GONE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // Set up Shoutcast status view.
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            textViewBar = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // Set up description text view.
            view = trackInfoView.findViewById(R.id.description_heading);
            textViewBar = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved in instance state, or 0 for fresh info.
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (textViewBar != null)
                {
                    textViewBar.setVisibility(View.GONE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Empty strings rather than null, so the fields read as empty everywhere they are tested.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Composes lastTrackInfoHtml from the track-info fields: the title, then each field that is
     * not empty under its heading.
     */
    void buildTrackInfoHtml()
    {
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[] headings = {R.string.heading_artist, R.string.heading_album, R.string.heading_year, R.string.heading_shoutcast, R.string.heading_description};
        // Title and values pass through TextUtils.htmlEncode, so "A&B" becomes "A&amp;B"; the
        // heading strings are inserted as they are.
        StringBuilder html = new StringBuilder("<h3>").append(TextUtils.htmlEncode(trackInfoTitle != null ? trackInfoTitle : "")).append("</h3>");
        for (int n = 0; n < values.length; n++)
        {
            if (values[n] != null && values[n].length() > 0)
            {
                html.append("<p><b>").append(getString(headings[n])).append("</b><br/>").append(TextUtils.htmlEncode(values[n])).append("</p>");
            }
        }
        lastTrackInfoHtml = html.toString();
    }

    /**
     * Clears the pending task state at once, then posts to the UI handler a runnable that removes
     * the progress dialog, fills the fields from the item and stream status, and shows dialog 2.
     */
    void showTrackInfoDialog(AudioItem item, ShoutcastStatus status)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        class TrackInfoRunnable implements Runnable
        {
            public void run()
            {
                removeDialog(3);
                String shoutcastInfo = "";
                // With a stream status the title gets the current song two line breaks below the
                // track title when one is known, and the stream details become the Shoutcast
                // field.
                if (status != null && status != ShoutcastStatus.empty())
                {
                    String newline = System.getProperty("line.separator");
                    if (status.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + newline + newline + status.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero stream status reads as online.
                    String statusString = status.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    String shoutcastCurrentListeners = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                    String shoutcastPeakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
                    String shoutcastMaxListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
                    String shoutcastBitrate = getString(R.string.metadata_bitrate, status.bitrate);
                    shoutcastInfo = statusString
                                    + newline
                                    + shoutcastCurrentListeners
                                    + newline
                                    + shoutcastPeakListeners
                                    + newline
                                    + shoutcastMaxListeners
                                    + newline
                                    + shoutcastBitrate;
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                // Shoutcast status
                trackInfoShoutcast = shoutcastInfo;
                // Artist tag
                trackInfoArtist = "";
                // Album tag
                trackInfoAlbum = "";
                // Year tag
                trackInfoYear = "";
                // Track description
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isHtmlChanged(item.uri);
            }
        }

        if (uiHandler != null)
        {
            uiHandler.post(new TrackInfoRunnable());
        }
    }

    /**
     * False for a null URL; otherwise true whenever the URL differs from the stored
     * lastTrackInfoHtml string.
     */
    private boolean isHtmlChanged(String url)
    {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation depends on the shared checker for the material key.
        return activityChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class list onCreate searches for this screen's index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 leaves the control bar background as it was; the text colours are reapplied
     * in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(customColor);
    }

    /**
     * Tints every control with the toolbar text colour, and the two mode indicators by their mode as
     * updateShuffleIcon and updateRepeatIcon do.
     */
    private void applyThemeColors(int color)
    {
        // -1 means no custom colour, so the normal colour comes from the toolbar theme's text
        // colour when that theme exists.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getStyleAttributes(this, toolbarTheme));
            }
        }
        else
        {
            normalColor = color;
        }
        // The accent starts as the normal colour and is replaced by the theme's secondary colour
        // when a toolbar theme is found.
        accentColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleAttributes(this, toolbarTheme), normalColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(normalColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            // The mode indicators follow the stored modes with the same rule as their update
            // methods: normal tint for shuffle on or repeat on, accent tint otherwise.
            shuffleView.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? normalColor : accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? accentColor : normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(normalColor);
        }
    }
}
