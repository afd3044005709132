package com.evtatra.pestrepellentsound;

final class AudioItemLoadedRunnable implements Runnable {
	
	final Audio536133 audio;
	
	final AudioItem item;

	AudioItemLoadedRunnable(Audio536133 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// Unlike the callback, this refreshes the view right after clearing, before the new fields
		// are filled and the HTML is built.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoHtml();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
