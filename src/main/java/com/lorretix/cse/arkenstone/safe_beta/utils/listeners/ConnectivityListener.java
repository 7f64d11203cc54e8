/*
 * Reacts to Bluetooth on/off and network connectivity broadcasts by logging a connection event for
 * each change through NetworkUtils. On a connectivity change it compares the new active network
 * with the one NetworkUtils holds, then stores the new one. When a network is present, it also
 * reloads organizations on an active LoginActivity and asks an existing QuizSocketClient to open
 * its socket.
 */
package com.lorretix.cse.arkenstone.safe_beta.utils.listeners;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorretix.cse.arkenstone.safe_beta.LoginActivity;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;

public class ConnectivityListener extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing EXTRA_STATE yields -1, which matches neither STATE_OFF nor STATE_ON, so no
            // event is logged; intermediate turning-on or turning-off states are skipped the same
            // way.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                Logger.logDebug(Logger.getCallerLocation(), "Bluetooth off");

                NetworkUtils.logConnectionEvent("Blutooth is switched off", NetworkUtils.ConnectionType.BLUETOOTH);
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                Logger.logDebug(Logger.getCallerLocation(), "Bluetooth on");

                NetworkUtils.logConnectionEvent("Blutooth is switched on", NetworkUtils.ConnectionType.BLUETOOTH);
            }
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            // String.valueOf turns null into "null", so two absent networks compare equal, and a
            // broadcast whose network description matches the stored one returns early without
            // logging anything.
            if (String.valueOf(activeNetInfo).equals(String.valueOf(NetworkUtils.getActiveNetworkInfo2())))
                return;

            if (activeNetInfo == null) {
                Logger.logDebug(Logger.getCallerLocation(), "No Network");

                NetworkUtils.setActiveNetworkInfo(null);

                NetworkUtils.logConnectionEvent("No Network", NetworkUtils.ConnectionType.OTHER);
            } else {
                // These calls run for any non-null network, even one that is not yet connected,
                // and before the new info is stored.
                if (LoginActivity.isActive())
                    LoginActivity.reloadOrganizations();

                if (QuizSocketClient.getInstance() != null)
                    QuizSocketClient.getInstance().openSocket();

                NetworkUtils.setActiveNetworkInfo(activeNetInfo);

                // A Wi-Fi or mobile network that is present but not connected falls through to the
                // unknown-network branch.
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected()) {
                    Logger.logDebug(Logger.getCallerLocation(), "wifi on");

                    NetworkUtils.logConnectionEvent("On Wifi Network", NetworkUtils.ConnectionType.WIFI);
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE && activeNetInfo.isConnected()) {
                    Logger.logDebug(Logger.getCallerLocation(), "mobile data on");

                    NetworkUtils.logConnectionEvent("On Mobile Data Network", NetworkUtils.ConnectionType.MOBILE);
                } else {
                    Logger.logDebug(Logger.getCallerLocation(), "Unknown network");

                    NetworkUtils.logConnectionEvent("Unknown network.", NetworkUtils.ConnectionType.OTHER);
                }
            }
        }
    }
}
