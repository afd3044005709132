/*
 * Fills Audio536133's track-info fields from the loaded AudioInfo and the item, rebuilds the info
 * HTML, refreshes the view, and replaces dialog 3 with dialog 2.
 */
package com.evtatra.pestrepellentsound;

final class AudioItemLoadedCallback implements AudioInfoCallback {
	
	final Audio536133 audio;
	
	final AudioItem item;
	
	AudioItemLoadedCallback(Audio536133 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onAudioInfo(final AudioInfo audioInfo) {
		audio.removeDialog(3);

		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null AudioInfo still shows the dialog, with empty artist, album and year.
		if (audioInfo != null) {
			audio.trackInfoArtist = audioInfo.artist;
			audio.trackInfoAlbum = audioInfo.album;
			audio.trackInfoYear = audioInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoHtml();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}

}
