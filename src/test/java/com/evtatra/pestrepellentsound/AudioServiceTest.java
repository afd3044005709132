/*
 * Exercises AudioService by sending it start intents the way other components do, then checks its
 * state and the broadcasts it sends. A receiver registered for the state, now-playing text,
 * position and error broadcasts collects every intent. events() turns the collected intents into a
 * readable list and clears it, so each check sees only what happened since the previous call. Each
 * test first hands the service the shipped playlist, then drives it with send(), which pumps after
 * each request.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Action, extra and broadcast names are built by adding a suffix to these prefixes.
	 */
	static final String ACTION = "com.evtatra.pestrepellentsound.audio.action.";
	static final String EXTRA = "com.evtatra.pestrepellentsound.extra.";
	static final String BROADCAST = "com.evtatra.pestrepellentsound.broadcast.";

	private final AppHost host = new AppHost();
	private final Context context = host.app;
	private final AudioService service = host.service(AudioService.class);
	private final Playlist playlist = host.shippedPlaylist();
	private final List<Intent> broadcasts = host.record(BROADCAST + "STATE_CHANGED"
		, BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");

	/**
	 * Every request carries a track index. Controls that act on the current track pass -1.
	 */
	private void send(String action, int index) {
		context.startService(new Intent(ACTION + action, null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", index));
		host.pump();
	}

	/** The states and texts broadcast so far, then forgotten. */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// The extra that is read depends on the broadcast. For example, a STATE_CHANGED intent
			// yields "Playing", an ERROR intent yields "Unable to play Low Tone", and any other
			// yields the now-playing text.
			String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
				: intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
			events.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
		}
		broadcasts.clear();
		return events;
	}

	@Test
	public void playsAShippedTrack() {
		service.setPlaylist(playlist);
		send("PLAY", 1);
		assertEquals(Arrays.asList("Preparing", "Middle Tone", "Playing"), events());
		assertTrue(service.isPlaying());
		assertEquals("Middle Tone", service.getNowPlayingText());
		assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
	}

	@Test
	public void controlsActOnTheCurrentTrack() {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		send("PAUSE", -1);
		assertTrue(service.isPaused());
		send("PLAY", 0);
		send("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		send("PREVIOUS", -1);
		assertEquals(0, playlist.getCurrentIndex());
		// Clears the broadcasts from the controls above, so index 0 below is the position
		// broadcast caused by seekTo.
		events();
		service.seekTo(500);
		host.pump();
		assertEquals(500, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
		send("STOP", -1);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void resumesWhereTheTrackWasPausedWhileResumeIsRequested() {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		// 600 ms play before the pause. PLAY after STOP must resume at or past that point while
		// resume is requested. With resume turned off, the same track restarts at 0.
		host.play(600);
		send("PAUSE", -1);
		send("STOP", -1);
		send("PLAY", 0);
		assertTrue(service.getCurrentPosition() >= 600);
		send("STOP", -1);
		service.setResumeRequested(false);
		send("PLAY", 0);
		assertEquals(0, service.getCurrentPosition());
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode() {
		service.setPlaylist(playlist);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send("PLAY", 2);
		// Playing 100 ms past the track length lets each track end. With ONE_TRACK, index 2
		// replays. With ALL_TRACKS, it wraps from 2 to 0. With OFF, the player stops after the
		// last track.
		host.play(AppHost.TRACK_MILLIS + 100);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		host.play(AppHost.TRACK_MILLIS + 100);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		send("PLAY", 2);
		host.play(AppHost.TRACK_MILLIS + 100);
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnErrorThenStopped() {
		// Points the first shipped track at a file that does not exist, so the broadcasts end in
		// an error followed by Stopped.
		playlist.items.get(0).uri = "missing.wav";
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals(Arrays.asList("Preparing", "Low Tone", "Unable to play Low Tone", "Stopped"), events());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() {
		// The manager has the shipped playlist saved; the player holds none.
		Audio536133_PlaylistManager.setCurrentPlaylist(playlist);
		context.startService(new Intent(PlaylistManagerTest.PREFIX + "action.SAVE", null, context
			, Audio536133_PlaylistManager.class).putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "saved"));
		host.await(() -> context.getFileStreamPath("saved").exists());

		// The PLAY request names a playlist id the player does not hold and carries a pending load
		// request for the saved file. The player must run that request and then play index 2 from
		// the loaded list.
		Intent load = Audio536133_PlaylistManager.createLoadIntent(context, "saved");
		context.startService(new Intent(ACTION + "PLAY", null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 2)
			.putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 1, load, 0)));
		host.await(service::isPlaying);
		assertTrue(service.getPlaylist().isSameAs(playlist));
		assertEquals("High Tone", service.getNowPlayingText());
	}
}
