/*
 * A stand-in for the ad service, which is not rebuilt here: it loads no ads and leaves the ad
 * layout empty.
 */
package com.evtatra.pestrepellentsound;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    static void refresh()
    {
    }
}
