package com.evtatra.pestrepellentsound;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would, with AppHost in Android's part, and prints what the screen
 * shows. Not part of the plain test run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		AppHost host = new AppHost();
		Audio536133 screen = host.launch(host.launcherIntent()).get();
		System.out.println(screen.getSupportActionBar().getTitle());
		for (String row : AppHost.rows(screen)) {
			System.out.println("  " + row);
		}
		System.out.println(text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
			+ " / " + text(screen, R.id.time_total) + "  ["
			+ (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");
	}

	private static String text(Audio536133 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
