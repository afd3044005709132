package com.evtatra.pestrepellentsound;

final class AudioItemListener implements DownloadListener {
	
	final AudioItem item;

	final Audio536133 audio;
	
	AudioItemListener(Audio536133 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMessage(String title, int lineCount) {
		// Only codes -3 and -1 store the title as track-info HTML. All other codes are ignored.
		switch(lineCount) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = title;
			break;
		}
	}

	@Override
	public void onStatus(ShoutcastStatus status) {
		audio.showTrackInfoDialog(item, status);
	}
	
}
