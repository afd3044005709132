package com.evtatra.pestrepellentsound;

/**
 * How remote tracks are played.
 */
enum StreamType
{
    STREAM
}
