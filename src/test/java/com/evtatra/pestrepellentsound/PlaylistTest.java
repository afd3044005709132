/*
 * Unit tests for Playlist's stepping rules: how next and previous move through the list under each
 * repeat mode and under shuffle, and how two lists are compared. The playlist() helper builds a
 * list whose ids come from its path and whose file names also serve as titles and descriptions,
 * all of ASSET type. It is shared with AudioScreenTest.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist playlist(String id, String... files) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.path = id;
		String[] types = new String[files.length];
		Arrays.fill(types, "ASSET");
		return builder.setTracks(files, files, files, types).build();
	}

	private final Playlist playlist = playlist("p", "a", "b", "c");

	@Test
	public void repeatOffEndsAfterTheLastTrack() {
		// Starting with no current track, a manual next gives index 0. From the last index a track
		// end gives -1, and previous stops at 0 instead of going below it.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.previous());
		assertEquals(0, playlist.previous());
		assertEquals(0, playlist.previous());
	}

	@Test
	public void repeatOneTrackReplaysOnlyWhenTheTrackEnds() {
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// With ONE_TRACK, a track end from index 1 stays on 1, but a manual next still moves to 2.
		assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void repeatAllWrapsRound() {
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffleWalksTheShuffleOrder() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Next follows the shuffle order 2, 0, 1 and then gives -1. Previous from 1 steps back
		// within that order to 0.
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());
	}

	@Test
	public void isSameAsComparesIdAndUris() {
		// A different id or a different file order makes the lists differ, and null is never the
		// same. getItem past the end, at index 3 of 3, gives null.
		assertTrue(playlist.isSameAs(playlist("p", "a", "b", "c")));
		assertFalse(playlist.isSameAs(playlist("q", "a", "b", "c")));
		assertFalse(playlist.isSameAs(playlist("p", "a", "c", "b")));
		assertFalse(playlist.isSameAs(null));
		assertNull(playlist.getItem(3));
	}
}
