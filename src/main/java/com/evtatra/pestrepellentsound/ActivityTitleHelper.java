package com.evtatra.pestrepellentsound;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitleHelper
{
    private ActivityTitleHelper()
    {
    }

    /**
     * The label of the screen at that index of activity_000_classes; the app's name for an index
     * off the list.
     */
    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length)
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try
            {
                return packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
                        .loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Falls back to the app's name.
            }
        }
        return context.getString(R.string.app_name);
    }
}
