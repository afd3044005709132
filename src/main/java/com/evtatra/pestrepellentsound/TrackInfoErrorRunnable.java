/*
 * Closes dialog 3 on the activity and shows a long toast that the track info could not be fetched.
 */
package com.evtatra.pestrepellentsound;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio536133 audio;

	TrackInfoErrorRunnable(Audio536133 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG).show();
	}
	
}
