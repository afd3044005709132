package com.evtatra.pestrepellentsound;

/**
 * Told by StreamMetadataTask of a status page it could not use (onMessage, with a negative code),
 * then of the stream's status.
 */
interface DownloadListener {

	void onMessage(String url, int code);

	void onStatus(ShoutcastStatus status);
}
