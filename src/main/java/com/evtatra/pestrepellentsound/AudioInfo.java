package com.evtatra.pestrepellentsound;

/**
 * The tags read from a track.
 */
final class AudioInfo {

	String artist = "";

	String album = "";

	String year = "";
}
