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
		// Like the callback, this refreshes the view once the new fields are filled and the HTML is
		// built.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoHtml();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
	
}
