package com.evtatra.pestrepellentsound;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service that runs in the app's own process: it hands over the service itself.
 */
public class LocalBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    LocalBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
