package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager about the network. init must have been called first (the cache
 * service does it in onCreate); before that no network is reported.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
