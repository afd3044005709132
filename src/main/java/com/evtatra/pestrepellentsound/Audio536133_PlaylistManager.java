/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's LOAD, EXPAND or SAVE action. Each job records its progress through
 * setStatus. That method stores the status in private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. Each job ends with a local
 * broadcast carrying the result. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the FileStore and PlaylistBuilder that the worker checks afterwards.
 */
package com.evtatra.pestrepellentsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536133_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.FileStore playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report this value.
	 */
	private volatile PlaylistStatus status 
		= PlaylistStatus.UNKNOWN;
	
	/**
	 * Only a CANCEL intent sets this, and nothing resets it, so after a cancel this instance ends
	 * later LOAD and EXPAND jobs with a CANCELLED status.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns a playlist only when the load finished, was not cancelled and passed the age check.
	 * For example, with a maxAge of one day (86,400,000 ms) and a file stamped 90,000,000 ms
	 * before the request, the status becomes STALE and null is returned. A maxAge of 0 or less
	 * skips the check. If the store ends in FAILED without throwing, the status stays LOADING and
	 * null is returned.
	 */
	private Playlist loadPlaylist(final String filename
			, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.FileStore();
		try {
			final long timeStamp = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if( !playlistLoader.isCancelled()
					&& playlistLoader.state != Playlist.FileStore.State.FAILED) {
				long age = timeStamp - playlistLoader.timestamp;
				if( maxAgeInMilliseconds > 0
					&& (age < 0 || age > maxAgeInMilliseconds) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist here, before onHandleIntent stores it
					// and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; a
	 * LOAD intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.LOAD"
			, null
			, context
			, Audio536133_PlaylistManager.class);
		i.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; reading shared preferences lets other
	 * components see the status that the worker thread wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		String statusString = "";
		final SharedPreferences prefs =
			 contextWrapper.getSharedPreferences("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager"
					 , MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				statusString = prefs.getString("STATUS"
						, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return playlistStatus;
	}
	
	public static String getActionPrefix() {
		return "com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.";
	}

	public Audio536133_PlaylistManager() {
		super("Audio536133_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio536133_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise it
	 * writes through a FileStore into private app storage and broadcasts PLAYLIST_SAVED, or
	 * broadcasts ERROR on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if( playlist == null
			|| filename == null
			|| "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.FileStore(playlist);
		try {
			DataOutputStream dos = null;
			try {
				// The state moves from RUNNING to FINISHED or FAILED so that onDestroy can tell
				// whether a write is still under way.
				playlistLoader.state = Playlist.FileStore.State.RUNNING;
				dos = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, MODE_PRIVATE)));
				playlistLoader.write(dos);
				playlistLoader.state = Playlist.FileStore.State.FINISHED;
			} catch(IOException e) {
				playlistLoader.state = Playlist.FileStore.State.FAILED;
				throw e;
			} finally {
				// Flush sits in its own try so the stream is closed even if flush throws; an
				// IOException from either call reaches the outer catch.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			} 
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				 getSharedPreferences("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager"
						 , MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null) {
				editor.putString("STATUS"
					, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.STATUS"
				, status.name());
		if(filename != null) {
			intent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME"
				, filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.PLAYLIST_ID"
				, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an EXPAND
	 * job may end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = 
				LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save under way is left to finish. Otherwise a load still pending or running is marked
		// CANCELLED, and a running expand is cancelled.
		if( this.status != PlaylistStatus.SAVING
			&& playlistLoader != null 
			&&	(playlistLoader.state == Playlist.FileStore.State.PENDING
			|| playlistLoader.state == Playlist.FileStore.State.RUNNING) ) {
			playlistLoader.state = Playlist.FileStore.State.CANCELLED;
		}
		if( playlistExpander != null
			&& (playlistExpander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING
			|| playlistExpander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. A null intent or an unrecognised action
	 * does nothing.
	 */
	@Override 
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String actionName = intent.getAction();
			if("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.LOAD".equals(actionName)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.MAX_AGE_MILLISECS"
						, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// A cancel that arrives during the load takes priority, even when a playlist was
				// read.
				if( cancelled
					|| playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if( loadedPlaylist != null ) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see the new playlist.
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.EXPAND".equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				final String currentId;
				String filename;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				// Expanding needs an existing playlist; without one the job ends with
				// ERROR_EXPANDING.
				if(playlist != null) {
					currentId = playlist.id;
					final int filesResId = intent.getIntExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
						"com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
							"com.evtatra.pestrepellentsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
							, false);
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if(resources != null) {
							// The builder starts from the current playlist's id and tracks, copies
							// its other properties, and adds tracks from the four resource arrays
							// named by the intent.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id
								, playlist.tracks);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.name = playlist.name;
							playlistExpander.listingType = playlist.listingType;
							playlistExpander.formatType = playlist.formatType;
							playlistExpander.playlistType = playlist.playlistType;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Cancellation is checked first, so a cancel during building discards a finished
				// result.
				if( playlistExpander != null
					&& playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra("com.evtatra.pestrepellentsound.PlaylistManager.extra.PLAYLIST_ID"
						, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					// The save runs after the EXPANDED broadcast, so receivers see the expansion
					// before any save result.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist
							, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				} 
			} else if("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.SAVE".equals(actionName)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
					"com.evtatra.pestrepellentsound.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.CANCEL".equals(actionName)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// CANCEL is handled here on the main thread, so it takes effect while a job is still
		// running instead of waiting in the queue. The intent is still passed to super, and
		// stopSelf then ends the service, which runs onDestroy.
		if( intent != null 
			&& "com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if( playlistLoader != null ) {
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}
			if( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			this.stopSelf(); 
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
}
