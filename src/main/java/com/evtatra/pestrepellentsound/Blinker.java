package com.evtatra.pestrepellentsound;

import android.os.Handler;

/**
 * Runs a Runnable every intervalMillis on its handler while running is set. The screen starts it
 * by posting task and stops it by removing task.
 */
final class Blinker
{
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                if (running)
                {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
