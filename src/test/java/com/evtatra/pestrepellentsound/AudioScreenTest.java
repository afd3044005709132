/*
 * Drives the main audio screen in Robolectric through its public callbacks and checks what it
 * shows and what it asks of the shared AudioService. The fields launch a fresh screen for each
 * test. AppHost supplies that launch, the service instance, timed playback and waiting, and
 * settle() runs after every test. The small helpers read views, click and pick menu entries, and
 * each one calls host.pump() before the test asserts. Several tests destroy the screen and launch
 * a new one to check what carries over between screens.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

	/**
	 * Titles of the three tracks shipped with the app, in row order. Tests compare it with the
	 * rows after a start, a relaunch or a refresh.
	 */
	static final List<String> SHIPPED = Arrays.asList("Low Tone", "Middle Tone", "High Tone");

	final AppHost host = new AppHost();
	/**
	 * The screen is launched while the fields are set up. Tests that relaunch it replace screen
	 * but keep using this controller only before the relaunch.
	 */
	ActivityController<Audio536133> controller = host.launch(host.launcherIntent());
	Audio536133 screen = controller.get();
	/**
	 * This is the same service instance the screen talks to, so tests can assert the player state
	 * directly.
	 */
	final AudioService player = host.service(AudioService.class);

	@After
	public void settle() {
		host.settle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Gets the row through getChildAt, so it only returns a row that has been laid out as a child.
	 * Otherwise it returns null.
	 */
	View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	void select(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	/** Opens the row's menu, once the rows are laid out, and picks the entry of that group, if it has one. */
	static boolean pick(AppHost host, Audio536133 screen, int position, int group) {
		host.pump();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsTheShippedRowsThenLoadsThemFromTheSavedFile() {
		assertEquals(SHIPPED, AppHost.rows(screen));
		assertEquals("Pest Repellent Sounds", screen.getSupportActionBar().getTitle());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		// Waits for the playlist file to be written before destroying the screen, so the relaunch
		// below has something to load.
		host.await(() -> host.app.getFileStreamPath("Audio536133_playlist.json").exists());

		controller.pause().stop().destroy();
		// Recording starts before the relaunch, so the single PLAYLIST_LOADED broadcast from the
		// new screen is caught.
		List<Intent> loaded = host.record(PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_LOADED");
		screen = host.launch(host.launcherIntent()).get();
		assertEquals(1, loaded.size());
		assertEquals(SHIPPED, AppHost.rows(screen));
	}

	@Test
	public void tapPlaysARowAndTheButtonsControlIt() {
		row(1).performClick();
		host.pump();
		assertTrue(player.isPlaying());
		assertEquals("Middle Tone", text(R.id.track_title));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertTrue(row(1).isActivated());

		click(R.id.pause);
		assertTrue(player.isPaused() && shows(R.id.play));
		// While paused, the current-time view blinks. Across another 500 ms of playback clock its
		// visibility has flipped.
		host.play(500);
		boolean shown = shows(R.id.time_current);
		host.play(500);
		assertNotEquals(shown, shows(R.id.time_current));

		click(R.id.play);
		assertTrue(player.isPlaying());
		click(R.id.next);
		assertEquals("High Tone", player.getNowPlayingText());
		click(R.id.prev);
		assertEquals("Middle Tone", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user-originated change to 1500 ms. The label shows 1500 / 1000 = 1 whole second as
		// "0:01", so partial seconds are dropped.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.pump();
		assertTrue(player.getCurrentPosition() >= 1500);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void prevAndNextMoveTheRowWhileThePlayerHoldsAnotherPlaylist() {
		// The player holds an unrelated playlist. The screen's prev and next buttons only move its
		// own highlighted row: two nexts from no row land on row 1, one prev goes back to row 0,
		// and the player stays stopped.
		player.setPlaylist(PlaylistTest.playlist("other", "a", "b"));
		click(R.id.next);
		click(R.id.next);
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertTrue(row(0).isActivated());
		assertTrue(player.isStopped());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenu() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The shuffle order is read after turning shuffle on. Starting on its first entry, next
		// must land on its second entry rather than on the following row.
		List<Integer> order = player.getPlaylist().shuffleOrder;
		row(order.get(0)).performClick();
		host.pump();
		click(R.id.next);
		assertEquals((int) order.get(1), player.getPlaylist().getCurrentIndex());

		// Each repeat tap advances the mode: current track, then all tracks, then off. The toasts
		// show that cycle.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		select(R.id.repeat_mode_single);
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		// Remembered: a new screen's menus check the chosen modes.
		controller.pause().stop().destroy();
		screen = host.launch(host.launcherIntent()).get();
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareByMenuAndRowMenu() {
		row(1).performClick();
		host.pump();
		select(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Middle Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Group 4 on row 2 shares that row's track even though row 1 is the one playing.
		assertTrue(pick(host, screen, 2, 4));
		assertEquals("Listening to High Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshShowsTheSpinnerUntilExpandedAndMenuEntriesAct() {
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		List<Intent> expanded = host.record(PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_EXPANDED");
		// Selecting refresh expands its action view. It must collapse once PLAYLIST_EXPANDED
		// arrives, and the rows stay the shipped ones.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.await(() -> expanded.size() == 1);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(SHIPPED, AppHost.rows(screen));

		select(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		row(0).performClick();
		host.pump();
		select(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void rotationKeepsTheStatusTextAndAutoPlayTrackStartsThatTrack() {
		row(2).performClick();
		host.pump();
		// The activity is recreated with row 2 playing. The new instance must show the same title
		// once its rows are back.
		controller.recreate();
		screen = controller.get();
		host.await(() -> !AppHost.rows(screen).isEmpty());
		assertEquals("High Tone", text(R.id.track_title));

		controller.pause().stop().destroy();
		// The player is stopped first, so the AutoPlayTrack extra (row 1) is what starts playback
		// in the next launch.
		host.app.startService(new Intent(player.getStopAction(), null, host.app, AudioService.class));
		screen = host.launch(host.launcherIntent().putExtra("AutoPlayTrack", 1)).get();
		host.await(player::isPlaying);
		assertEquals("Middle Tone", text(R.id.track_title));
	}
}
