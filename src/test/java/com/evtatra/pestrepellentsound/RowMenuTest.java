/*
 * Tests the row context menu from a launched screen: track info dialogs, setting a track as a
 * system sound, and the cache entries on a remote track. A local HTTP server from AppHost serves
 * the remote files and a status page and counts the hits. launchWithRemoteTracks() writes a saved
 * playlist file before launch so the screen loads it instead of the shipped list. Entries are
 * chosen by group id through AudioScreenTest.pick, and dialogs are read through Robolectric's
 * shadows. After each test the host settles and the server stops.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The row menu's track info, ringtone and cache entries, used from the screen. */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

	private final AppHost host = new AppHost();
	private final Context context = host.app;
	private final AppHost.Server server = new AppHost.Server();
	/**
	 * The bytes served for each remote track.
	 */
	private final byte[] sound = new byte[40000];
	private ActivityController<Audio536133> controller;
	private Audio536133 screen;

	@After
	public void finish() {
		host.settle();
		server.http.stop(0);
	}

	private void launch() {
		controller = host.launch(host.launcherIntent());
		screen = controller.get();
	}

	/** Saves, as the manager does, a playlist of two remote files, a live stream and a lost asset, then launches. */
	private void launchWithRemoteTracks() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = PlaylistManagerTest.FOLDER;
		builder.setTracks(new String[] {server.serve("/remote.mp3", 200, "audio/mpeg", sound, false)
			, server.serve("/slow.mp3", 200, "audio/mpeg", sound, true), server.serve("/live", 200, "audio/mpeg", sound, false), "lost.wav"}
			, new String[] {"Remote Tone", "Slow Tone", "Live Stream", "Lost Tone"}, new String[] {"", "", "On air", "Not shipped"}
			, new String[] {"URL", "URL", "LIVE_STREAM", "ASSET"});
		// The file is written with the playlist's FileStore under the manager's file name. Its
		// rows are: 0 remote, 1 slow remote, 2 live stream, 3 an asset that is not present.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(PlaylistManagerTest.FILE, Context.MODE_PRIVATE))) {
			new Playlist.FileStore(builder.build()).write(out);
		}
		launch();
	}

	private Dialog awaitInfoDialog() {
		// The info dialog counts only once it is an AlertDialog that is showing, since a
		// ProgressDialog is shown first while the tags are read.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden fields count as absent and return null. The album check relies on this.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfAShippedTrackShowsItsTagsAndSurvivesARotation() throws Exception {
		// Maps the asset's file descriptor to a data source keyed by its offset, so the artist
		// registered next is returned for low_tone.wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor file = context.getAssets().openFd(PlaylistManagerTest.FOLDER + "/low_tone.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor()
				, file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Lab");
		}
		launch();
		assertTrue(AudioScreenTest.pick(host, screen, 0, 6));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = awaitInfoDialog();
		assertEquals("Low Tone", text(info, R.id.title_text));
		assertEquals("Field Lab", text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertEquals("A steady 4 kHz tone.", text(info, R.id.description_text));

		controller.recreate();
		host.pump();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Field Lab", text(info, R.id.artist_text));
		assertEquals("A steady 4 kHz tone.", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusUnlessThePageIsBad() throws Exception {
		// The served page gives the listener count 3, the peak 10, the maximum 50, the unique
		// count 2 and the bitrate 64, followed by the title, which keeps its comma. The expected
		// dialog text below shows these values.
		server.serve("/7.html", 200, "text/html", "<body>3,1,10,50,2,64,Crickets, at Night</body>".getBytes(), false);
		launchWithRemoteTracks();
		assertTrue(AudioScreenTest.pick(host, screen, 2, 6));
		Dialog info = awaitInfoDialog();
		assertEquals("Live Stream\n\nCrickets, at Night", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 50\nBitrate: 64 kbps"
			, text(info, R.id.shoutcast_text));
		// Robolectric prepares a managed dialog only when it creates it.
		screen.removeDialog(2);

		// A bad page: the dialog shows without status, and the page is not asked again.
		server.http.removeContext("/7.html");
		server.serve("/7.html", 404, "text/html", new byte[0], false);
		for (int n = 0; n < 2; n++) {
			assertTrue(AudioScreenTest.pick(host, screen, 2, 6));
			info = awaitInfoDialog();
			assertEquals("Live Stream", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			screen.removeDialog(2);
		}
		assertEquals(2, (int) server.hits.get("/7.html"));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitle() throws Exception {
		launchWithRemoteTracks();
		assertTrue(AudioScreenTest.pick(host, screen, 2, 6));
		awaitInfoDialog().dismiss();
		assertTrue(AudioScreenTest.pick(host, screen, 3, 6));
		host.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Lost Tone", text(info, R.id.title_text));
		assertEquals("Not shipped", text(info, R.id.description_text));
	}

	@Test
	public void setsEachTypeWithTheGrantsAndClearsTheChoiceWithoutThem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Group n is picked on row n - 1, and the test waits for the matching system type: 1
		// ringtone, 2 notification, 3 alarm.
		for (int group = 1; group <= 3; group++) {
			assertTrue(AudioScreenTest.pick(host, screen, group - 1, group));
			int type = types[group - 1];
			host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(context, type) != null);
		}

		// The write-settings grant refused: the choice is dropped and nothing is set.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS
			, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, null);
		assertTrue(AudioScreenTest.pick(host, screen, 1, 3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// The settings screen returns result code 0. The pending type must reset to -1, and the
		// alarm stays unset.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
		host.pump();
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingPermissionType"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefusedAsASound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launchWithRemoteTracks();
		// Row 2 is the LIVE_STREAM track, so picking group 3 gives a refusal toast instead of
		// setting an alarm.
		assertTrue(AudioScreenTest.pick(host, screen, 2, 3));
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheEntriesOnARemoteTrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launchWithRemoteTracks();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		String url = server.url("/remote.mp3");
		// Path where the cache service keeps this URL's file, used to check that the file appears
		// and disappears.
		File file = new File(cache.cacheMap.generatePath(url));

		// After group 11 on row 0, the player plays the track from the cached file rather than
		// streaming it.
		assertTrue(AudioScreenTest.pick(host, screen, 0, 11));
		host.await(player::isPlaying);
		assertTrue(file.exists() && !player.isStreaming());

		host.play(700);
		// After 700 ms of play, group 16 stores a position of at least 700, and group 18 resets it
		// to 0.
		assertTrue(AudioScreenTest.pick(host, screen, 0, 16));
		host.pump();
		assertTrue(cache.getItem(url).position >= 700);
		assertTrue(AudioScreenTest.pick(host, screen, 0, 18));
		assertEquals(0, cache.getItem(url).position);

		// Group 19 removes the file and clears the downloaded flag. Group 12 downloads the file
		// again.
		assertTrue(AudioScreenTest.pick(host, screen, 0, 19));
		host.await(() -> !file.exists() && !cache.getItem(url).downloaded);
		assertTrue(AudioScreenTest.pick(host, screen, 0, 12));
		host.await(() -> file.exists() && cache.getItem(url).downloaded);

		// A file gone behind the app's back: the next sync clears the row's downloaded flag.
		file.delete();
		controller.pause().stop().start().resume();
		host.await(() -> !cache.getItem(url).downloaded);

		String slow = server.url("/slow.mp3");
		// Row 1 is the slow download. Cancelling it with group 13 while it is DOWNLOADING must
		// leave the cache directory empty.
		assertTrue(AudioScreenTest.pick(host, screen, 1, 12));
		host.await(() -> cache.cacheMap.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
		assertTrue(AudioScreenTest.pick(host, screen, 1, 13));
		host.await(() -> cache.cacheMap.getStatus(slow) == CacheItem.CacheState.CANCELLED);
		assertEquals(Arrays.asList(), Arrays.asList(new File(cache.cacheMap.getDirectory()).list()));
	}
}
