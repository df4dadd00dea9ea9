package com.telrator.idspace.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telrator.idspace.All;
import com.telrator.idspace.xhr.MySingleton;

/**
 * Registered by All for CONNECTIVITY_ACTION. Keeps All.isconnect up to date (0 = connected,
 * 1 = not connected) and, when the network comes back after a loss, hands the failed Volley
 * requests back to the queue.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final All app;

    public NetworkChangeReceiver(All app) {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }
        int before = app.isconnect;
        app.isconnect = connected ? 0 : 1;
        // Only a change from offline to online retries; the sticky broadcast sent at registration
        // while online changes nothing.
        if (connected && before != 0) {
            MySingleton.getInstance(context).retryFailedRequests();
        }
    }
}
