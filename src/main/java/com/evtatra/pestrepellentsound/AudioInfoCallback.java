package com.evtatra.pestrepellentsound;

/**
 * Told on the main thread of the tags a metadata task read; null when they could not be read.
 */
interface AudioInfoCallback {

	void onAudioInfo(AudioInfo audioInfo);
}
