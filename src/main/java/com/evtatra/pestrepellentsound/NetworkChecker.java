package com.evtatra.pestrepellentsound;

/**
 * Tells whether the device is online, and whether downloads may run now.
 */
public final class NetworkChecker {
    // The application context, which AudioCacheService.onCreate gives.
    private static android.content.Context context;

    private NetworkChecker() {
    }

    static void setContext(android.content.Context applicationContext) {
        context = applicationContext;
    }

    private static android.net.ConnectivityManager getManager() {
        return (context != null)
                ? (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                : null;
    }

    public static boolean isConnected() {
        android.net.ConnectivityManager manager = getManager();
        android.net.NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    // Queued downloads start by themselves only on a connection that is not metered.
    public static boolean canDownload() {
        return isConnected() && !android.support.v4.net.ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
    }
}
