/*
 * Tests that SetRingtoneService, given a playlist track, its asset folder and a ringtone type,
 * broadcasts either a set or an error result and leaves the matching system default in place. The
 * set helper starts the service, waits for exactly one recorded result and returns its action
 * without the prefix. The first test runs all three types in turn on tracks 0 to 2. The nth
 * content-resolver insert therefore belongs to the nth call, and the result list is emptied after
 * each call.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	static final String PREFIX = "com.evtatra.pestrepellentsound.SetRingtoneService.";

	private final AppHost host = new AppHost();
	private final Playlist playlist = host.shippedPlaylist();
	private final List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	/**
	 * Returns "RINGTONE_SET" or "ERROR" for one service run and expects the result list to be
	 * empty on entry.
	 */
	private String set(int track, int type) {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(track))
			.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
			.putExtra(PREFIX + "RINGTONE_TYPE", type));
		// The wait is for a size of exactly 1, so any result left over from an earlier call would
		// keep this from ever matching.
		host.await(() -> results.size() == 1);
		return AppHost.actions(results).remove(0);
	}

	@Test
	public void eachTypeBecomesTheDefaultWithTheTracksSound() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// Index n selects the track, the type, its shared folder and its MediaStore flag together.
		for (int n = 0; n < 3; n++) {
			assertEquals("RINGTONE_SET", set(n, types[n]));
			// Without this clear, the list would already hold one result and the next wait for
			// size 1 could not succeed.
			results.clear();
			// Insert statements accumulate across rounds, so index n picks this round's insert.
			ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(n).getContentValues();
			assertEquals(playlist.getItem(n).title, values.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(true, values.getAsBoolean(flags[n]));
			// The default is the new entry, whose file in the type's shared folder holds the sound.
			File file;
			try (Cursor row = host.app.getContentResolver().query(
					RingtoneManager.getActualDefaultRingtoneUri(host.app, types[n]), null, null, null, null)) {
				row.moveToFirst();
				file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
			}
			assertEquals(folders[n], file.getParentFile().getName());
			// The copied file must match the asset byte for byte, read from folder plus "/" plus
			// the track's uri.
			try (InputStream asset = host.app.getAssets().open(playlist.folder + "/" + playlist.getItemUri(n))) {
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}

	@Test
	public void aMissingAssetIsAnErrorAndSetsNothing() {
		// JUnit builds a new test instance per test, so this uri change affects only this test's
		// playlist.
		playlist.getItem(0).uri = "missing.wav";
		assertEquals("ERROR", set(0, RingtoneManager.TYPE_ALARM));
		// A null default shows the failed run registered no alarm.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
