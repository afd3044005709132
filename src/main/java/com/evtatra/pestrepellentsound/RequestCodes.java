package com.evtatra.pestrepellentsound;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so that no two match.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}
