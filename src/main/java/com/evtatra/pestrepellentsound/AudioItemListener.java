package com.evtatra.pestrepellentsound;

final class AudioItemListener implements DownloadListener {
	
	final AudioItem item;

	final Audio536133 audio;
	
	AudioItemListener(Audio536133 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMessage(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastTrackInfoHtml. All other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = url;
			break;
		}
	}

	@Override
	public void onStatus(ShoutcastStatus status) {
		audio.showTrackInfoDialog(item, status);
	}
	
}
