/*
 * Tests the playlist manager service by sending it LOAD, EXPAND, SAVE and CANCEL intents that name
 * one playlist file, then reading the result broadcasts it sends. The manager keeps the current
 * playlist in static state: tests set it before a request and read it after one. A receiver
 * collects the result broadcasts. awaitOne() waits until exactly one has arrived and removes it,
 * while expand() waits for both the expanded and the saved broadcast. A player waiting on a load
 * is also shown receiving the expanded list.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Manager actions and broadcasts share this prefix. Their extras use the shorter EXTRA prefix.
	 */
	static final String PREFIX = "com.evtatra.pestrepellentsound.Audio536133.PlaylistManager.";
	static final String EXTRA = "com.evtatra.pestrepellentsound.PlaylistManager.extra.";
	static final String FILE = "Audio536133_playlist.json";
	static final String FOLDER = "Audio536133/playlist_977195_856181_536133";

	private final AppHost host = new AppHost();
	private final Context context = host.app;
	private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED"
		, PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED"
		, PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	/**
	 * Every request names the same file. Tests that need another name put a new FILENAME extra
	 * over this one.
	 */
	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action, null, context, Audio536133_PlaylistManager.class)
			.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** What the screen sends to expand its playlist from the resource arrays. */
	private Playlist expand() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = FOLDER;
		return expand(builder.build());
	}

	/**
	 * Passes the four resource arrays and asks for a save afterwards, so two broadcasts arrive:
	 * expanded, then saved. The method returns the manager's current playlist after that.
	 */
	private Playlist expand(Playlist current) {
		Audio536133_PlaylistManager.setCurrentPlaylist(current);
		context.startService(request("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio536133_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio536133_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio536133_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio536133_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		host.await(() -> broadcasts.size() == 2);
		return Audio536133_PlaylistManager.getCurrentPlaylist();
	}

	private Intent awaitOne() {
		host.await(() -> broadcasts.size() == 1);
		return broadcasts.remove(0);
	}

	private PlaylistStatus status() {
		// Status is read from the service instance, so it reflects the last request that instance
		// handled.
		return Audio536133_PlaylistManager.readStatus(host.service(Audio536133_PlaylistManager.class));
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		context.startService(request("LOAD"));
		Intent result = awaitOne();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAddsShippedTracksAndSaves() {
		Playlist expanded = expand();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.actions(broadcasts));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(3, expanded.size());
		assertEquals("low_tone.wav", expanded.getItemUri(0));
		assertTrue(expanded.getItem(2).isAsset());
		assertEquals(FOLDER, expanded.folder);
		assertTrue(context.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void expandHandsTheExpandedListToAPlayerWaitingForIt() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = FOLDER;
		Playlist current = builder.build();
		AudioService player = host.service(AudioService.class);
		Intent load = Audio536133_PlaylistManager.createLoadIntent(context, "none");
		// A player asked to play a playlist it lacks uses a load of a file that does not exist.
		// awaitOne() takes the resulting not-loaded broadcast, and the following expand must still
		// reach the waiting player, which then plays index 1.
		context.startService(new Intent(AudioServiceTest.ACTION + "PLAY", null, context, AudioService.class)
			.putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 1)
			.putExtra(AudioServiceTest.EXTRA + "PLAYLIST_ID", current.id)
			.putExtra(AudioServiceTest.EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 1, load, 0)));
		awaitOne();
		expand(current);
		host.await(player::isPlaying);
		assertEquals("Middle Tone", player.getNowPlayingText());
	}

	@Test
	public void loadOfSavedFileIsFreshUnlessOlderThanMaxAge() throws Exception {
		Playlist expanded = expand();
		broadcasts.clear();
		// A one-day maximum age makes a just-saved file FRESH. The loaded list is a new object
		// equal by isSameAs, with the same items and folder.
		context.startService(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", awaitOne().getAction());
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio536133_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded != expanded && loaded.isSameAs(expanded));
		assertEquals(expanded.getItem(1), loaded.getItem(1));
		assertEquals(FOLDER, loaded.folder);

		// Sleeping 5 ms makes the file older than the 1 ms limit below, so the load reports STALE.
		Thread.sleep(5);
		context.startService(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", awaitOne().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void errorPaths() throws Exception {
		// A damaged file is not loaded, and nothing crashes.
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// These bytes replace the saved file, so LOAD must end in PLAYLIST_NOT_LOADED.
			out.write(new byte[] {0, 0, 0, 1, 0, 0});
		}
		context.startService(request("LOAD"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", awaitOne().getAction());

		// EXPAND without the resource-array extras reports ERROR_EXPANDING.
		context.startService(request("EXPAND"));
		assertEquals("ERROR_EXPANDING", awaitOne().getStringExtra(EXTRA + "STATUS"));

		context.startService(request("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_SAVING", awaitOne().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelWhileLoadWaitsCancelsIt() {
		Audio536133_PlaylistManager manager = host.service(Audio536133_PlaylistManager.class);
		// Pausing the manager's worker looper keeps LOAD queued. CANCEL is handled while LOAD
		// still waits, so LOAD reports CANCELLED_LOADING once the looper runs again.
		Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();
		context.startService(request("LOAD"));
		context.startService(request("CANCEL"));
		host.pump();
		shadowOf(worker).unPause();
		assertEquals("CANCELLED_LOADING", awaitOne().getStringExtra(EXTRA + "STATUS"));
	}
}
