/*
 * Tests the audio cache through AppHost: AudioCacheService, FileDownloader and AudioCacheLoader
 * fetch from a local HTTP server and load or save map files. Each test gets a new host, a new
 * server and a 20000-byte body of sevens, and it records the cache and downloader local broadcasts
 * as they arrive. Waits match broadcasts by the last part of their action name. The constructor
 * points the service at audio_cache.dat, which does not exist yet, and consumes the ERROR
 * broadcast this produces. The server is stopped after each test.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String EXTRA = "com.evtatra.pestrepellentsound.extra.";
	static final String CACHE = "com.evtatra.pestrepellentsound.AudioCache.";
	static final String DOWNLOADER = "com.evtatra.pestrepellentsound.FileDownloader.";

	private final AppHost host = new AppHost();
	private final Context context = host.app;
	private final AppHost.Server server = new AppHost.Server();
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	/**
	 * The recorder is registered before anything starts, so no broadcast is missed, and the list
	 * is synchronized because service threads add to it.
	 */
	private final List<Intent> events = host.record(CACHE + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.PROGRESS"
		, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR"
		, CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED"
		, DOWNLOADER + "broadcast.CANCELLED");
	/**
	 * The server sends 1 KB at a time, so a slow serve of this body takes at least 20 × 20 ms =
	 * 400 ms, which leaves time to cancel it.
	 */
	private final byte[] sound = new byte[20000];

	public AudioCacheServiceTest() {
		Arrays.fill(sound, (byte) 7);
		// As the screen does once bound: the app's cache file, not there yet.
		cache.setCurrentCache("audio_cache.dat", false);
		// Consuming this ERROR keeps later waits for "ERROR" from matching it.
		awaitEvent("ERROR");
	}

	@After
	public void stopServer() {
		server.http.stop(0);
	}

	/**
	 * This returns the first broadcast with that name and then clears the whole list, including
	 * anything received before it, so the next wait starts fresh.
	 */
	private Intent awaitEvent(String name) {
		host.await(() -> AppHost.actions(events).contains(name));
		Intent event = events.get(AppHost.actions(events).indexOf(name));
		events.clear();
		return event;
	}

	private String download(String name) {
		String url = server.serve("/" + name, 200, "audio/mpeg", sound, false);
		context.startService(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", url));
		// Unlike awaitEvent, this leaves the broadcasts in the list so the caller can check their
		// order.
		host.await(() -> AppHost.actions(events).contains("SAVED"));
		return url;
	}

	@Test
	public void downloadsATrackAndSavesTheMap() throws Exception {
		String url = download("a.mp3");
		List<String> actions = AppHost.actions(events);
		assertTrue(actions.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
		// SAVED at index 3 means exactly three broadcasts came before it, so there was one each of
		// DOWNLOADING, PROGRESS and DOWNLOADED.
		assertEquals("SAVED", actions.get(3));
		File file = new File(cache.cacheMap.generatePath(url));
		assertEquals("a.mp3", file.getName());
		assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
		assertTrue(cache.getItem(url).downloaded);
		// Reloading the map from disk shows that the downloaded state was written to the file, not
		// only kept in memory.
		assertTrue(AudioCacheMap.load(context, "audio_cache.dat").getItem(url).downloaded);
	}

	@Test
	public void autoplayPlaysTheTrackFromTheFile() {
		String url = server.serve("/b.mp3", 200, "audio/mpeg", sound, false);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "remote";
		Playlist playlist = builder.setTracks(new String[] {url}, new String[] {"B"}, new String[] {""}
			, new String[] {"URL"}).build();
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(playlist);
		Intent play = new Intent("com.evtatra.pestrepellentsound.audio.action.PLAY", null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		// The test expects the PLAY intent, handed over as a PendingIntent, to end with the track
		// playing from the downloaded file rather than streaming.
		cache.startDownload(url, false, true, PendingIntent.getService(context, 1, play, 0));
		host.await(player::isPlaying);
		assertFalse(player.isStreaming());
	}

	@Test
	public void aPendingOrCachedTrackIsNotFetchedAgain() {
		String url = server.serve("/c.mp3", 200, "audio/mpeg", sound, false);
		// A second request while the first is pending also returns true, but the hit count below
		// shows only one fetch was made.
		assertTrue(cache.startDownload(url, false, false, null));
		assertTrue(cache.startDownload(url, false, false, null));
		awaitEvent("SAVED");
		// Once the track is saved, asking again returns true and only broadcasts ALREADY_IN_CACHE.
		assertTrue(cache.downloadFile(url));
		awaitEvent("ALREADY_IN_CACHE");
		assertEquals(1, (int) server.hits.get("/c.mp3"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aPageOrACancelLeavesNoFile() {
		String page = server.serve("/page", 200, "text/html; charset=utf-8", sound, false);
		cache.downloadFile(page);
		// The reply is refused by its content type, and the ERROR's FILE extra names it.
		assertTrue(awaitEvent("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertFalse(new File(cache.cacheMap.generatePath(page)).exists());

		String slow = server.serve("/slow.mp3", 200, "audio/mpeg", sound, true);
		cache.downloadFile(slow);
		awaitEvent("DOWNLOADING");
		// The cancel names the URL and carries a timestamp, and it goes to FileDownloader, not to
		// the cache service.
		context.startService(new Intent(DOWNLOADER + "action.CANCEL", null, context, FileDownloader.class)
			.putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		awaitEvent("CANCELLED");
		assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getStatus(slow));
		// An empty cache folder shows that neither the refused page nor the cancelled part-file
		// was kept.
		assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
	}

	@Test
	public void deletesACachedFile() {
		String url = download("d.mp3");
		assertTrue(cache.deleteCachedFile(url));
		awaitEvent("DELETED");
		assertFalse(cache.getItem(url).downloaded);
		assertFalse(new File(cache.getItemPath(url)).exists());
	}

	/** Saves a map of one track under that file's name, then asks the service to load the file. */
	private void load(String filename, String track) throws Exception {
		// This writes a one-track map, mapping its URL to /music/ plus the track name, into the
		// named file.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setPath("http://host/" + track, "/music/" + track);
		saved.save(context, filename);
		context.startService(new Intent(CACHE + "action.LOAD_CACHE", null, context, AudioCacheService.class)
			.putExtra(EXTRA + "FILENAME", filename));
		awaitEvent("LOADED");
	}

	@Test
	public void loadsMergesAndUpdatesCacheFiles() throws Exception {
		load("audio_cache.dat", "saved.mp3");
		// The item's file name is the last part of the saved path.
		assertEquals("saved.mp3", cache.getItem("http://host/saved.mp3").fileName);

		// The screen's own older cache file is merged in and deleted.
		AudioCacheMap screen = new AudioCacheMap(null);
		screen.setState("http://host/old.mp3", CacheItem.CacheState.READY);
		screen.save(context, "Audio536133_cache.dat");
		// AudioCacheLoader with MERGE_AND_DELETE adds this file's entries to the map in use and
		// then removes the file. The removal is awaited on its own because it may come after
		// LOADED.
		context.startService(new Intent(context, AudioCacheLoader.class)
			.putExtra(EXTRA + "FILENAME", "Audio536133_cache.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		awaitEvent("LOADED");
		assertTrue(cache.hasItem("http://host/old.mp3") && cache.hasItem("http://host/saved.mp3"));
		host.await(() -> !context.getFileStreamPath("Audio536133_cache.dat").exists());

		// A download made for another cache file is recorded in that file.
		String url = server.serve("/e.mp3", 200, "audio/mpeg", sound, false);
		// AUDIO_CACHE_FILENAME sends the record of this download to other.dat, so the service's
		// own map never learns of it.
		context.startService(new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
			.putExtra(EXTRA + "TO_PATH", cache.cacheMap.generatePath(url))
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
		awaitEvent("DOWNLOADED");
		assertTrue(AudioCacheMap.load(context, "other.dat").getItem(url).downloaded);
		assertFalse(cache.hasItem(url));

		// Another file, once loaded, becomes the one in use.
		load("b.dat", "other.mp3");
		assertEquals("b.dat", cache.currentFilename);
		assertTrue(cache.hasItem("http://host/other.mp3") && cache.hasItem("http://host/saved.mp3"));
	}
}
