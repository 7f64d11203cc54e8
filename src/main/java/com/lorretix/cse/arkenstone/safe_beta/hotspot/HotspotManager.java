/*
 * Turns the device's Wi-Fi access point on and off through WifiManager's setWifiApEnabled method,
 * which it finds by reflection, and reports each outcome to the single HotspotListener given at
 * construction. startHotspot records the requested name for getSsid, builds a WPA2 configuration
 * from the name and password, switches station Wi-Fi off and then enables the access point. On
 * Android O and later it only reports STOPPED and returns false. stopHotspot first closes any
 * local-only reservation held in hotspotReservation, then disables the access point.
 */
package com.lorretix.cse.arkenstone.safe_beta.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

public class HotspotManager {
    String TAG = HotspotManager.class.getName();
    HotspotListener listener;
    WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    String ssid;

    public HotspotManager(HotspotListener listener) {
        this.listener = listener;
    }

    public void stopHotspot(Context context) {
        if (hotspotReservation != null)
            hotspotReservation.close();
        try {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration wificonfiguration = new WifiConfiguration();
            // An empty configuration is passed with false. The listener hears STOPPED on both the
            // success path and the exception path, so callers cannot tell the two apart.
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifimanager, wificonfiguration, false);
            if (listener != null) {
                listener.onStateChanged(HotspotState.STOPPED);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onStateChanged(HotspotState.STOPPED);
            }
        }
    }

    public String getSsid() {
        return ssid;
    }

    public boolean startHotspot(Context context, String name, String password) {
        // The ssid is stored before the version check, so getSsid returns the requested name even
        // when starting fails or is skipped.
        this.ssid = name;
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above no access point is started: the listener gets STOPPED and the
            // method falls through to return false.
            listener.onStateChanged(HotspotState.STOPPED);
        } else {
            WifiConfiguration wificonfiguration = new WifiConfiguration();
            wificonfiguration.SSID = name;
            wificonfiguration.preSharedKey = password;
            wificonfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            // WPA2_PSK
            wificonfiguration.allowedKeyManagement.set(4);
            try {
                // turn WiFi off before enabling the hotspot
                wifimanager.setWifiEnabled(false);
                // The method is looked up at run time because it is not part of the public
                // WifiManager API. Any lookup or invocation failure lands in the catch, which
                // reports STOPPED and returns false.
                Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(wifimanager, wificonfiguration, true);
                listener.onStateChanged(HotspotState.STARTED);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                listener.onStateChanged(HotspotState.STOPPED);
                return false;
            }
        }
        return false;
    }

    public enum HotspotState {STARTED, STOPPED, NAME_NOT_SET}

    public interface HotspotListener {
        void onStateChanged(HotspotState state);
    }
}
