/*
 * Application subclass whose static helper reports whether the device's active network is
 * connected, as read from the system connectivity service.
 */
package com.allevia.quran;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class App extends Application {

    //check if the device is connected to a network
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network info yields false without calling isConnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
