/*
 * Static helpers over the device's connectivity, WiFi, Bluetooth and telephony services, all
 * backed by the Context and ConnectivityManager that init() stores, so init() has to run before
 * the other calls. A scan goes from scanWifi to startWifiScan, which builds a WifiScanner. That
 * scanner registers a broadcast receiver and starts a scan. The receiver fills BSSID-to-SSID and
 * BSSID-to-signal-level maps, and 5 seconds after the last broadcast finishScan hands both maps to
 * a JsonCallback as JSON and unregisters the receiver. logWifiScan merges the connected network's
 * SSID, BSSID, IP, MAC and IMEI with a scan map into one JSON object and writes it to QuizLogger
 * as a WIFISCAN entry.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.network.JsonCallback;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkUtils {

    /**
     * Set by init(); every system-service lookup in this class reads it, so each of those calls
     * depends on init() having run.
     */
    private static Context context;
    /**
     * Snapshot taken in init() and replaced only through setActiveNetworkInfo; isMobileDataOn,
     * isConnected and checkInternetAvailable ask the manager afresh instead of reading it.
     */
    private static NetworkInfo activeNetwork;
    /**
     * WifiScanner is an inner, non-static class, so an enclosing NetworkUtils object must exist to
     * build one; scanWifi reaches it through this field.
     */
    private static NetworkUtils instance;
    private static ConnectivityManager connectivityManager;

    private NetworkUtils() {}

    /**
     * Each call replaces the instance and re-reads the connectivity snapshot.
     */
    public static void init(Context c) {
        instance = new NetworkUtils();
        context = c;
        connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = connectivityManager.getActiveNetworkInfo();
    }

    public static boolean checkNetworkState(Activity activity, boolean withBluetooth) {
        String msg = "";
        if(isBluetoothEnabled())
            msg += "Bluetooth should be off. ";
        if(isMobileDataOn())
            msg += "Mobile Data is on. ";
        msg += "It will be notified to the instructor.";
        return true;
    }

    /**
     * One scan session: the constructor starts it, the receiver collects results, and finishScan
     * ends it, all three sharing the maps, handler and pending cleanup task below.
     */
    private class WifiScanner {
        /**
         * Set to 1 in the constructor and used only for progress text and the percentage scanCount
         * * 100 / 3.
         */
        int scanCount;
        WifiManager wifiManager;
        Handler handler;
        Runnable cleanupTask;
        /**
         * Maps BSSID to SSID, plus a "success" key holding "true" or "false" when the outcome is
         * known.
         */
        Map<String,String> scanResults;
        /**
         * Maps BSSID to ScanResult.level, the signal strength in dBm, written as text.
         */
        Map<String,String> signalStrengths;
        JsonCallback listener;

        private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each broadcast installs fresh maps, so entries from an earlier broadcast in the
                // same session are dropped rather than merged.
                scanResults = new HashMap<String,String>();
                signalStrengths = new HashMap<String,String>();

                try{
                    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

                        // EXTRA_RESULTS_UPDATED exists only from API 23; on older versions no
                        // "success" key is added for a normal broadcast.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            // false means the scan did not refresh, so getScanResults hands back
                            // results from an earlier scan.
                            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                            if(success==true)
                                scanResults.put("success","true");
                            else
                                scanResults.put("success","false");
                        }

                        List<ScanResult> wifiScanList = wifiManager.getScanResults();
                        for (ScanResult w : wifiScanList){
                            // Keyed by BSSID, so two access points sharing an SSID stay separate
                            // entries, while a repeated BSSID keeps only its last SSID and level.
                            scanResults.put(w.BSSID,w.SSID);
                            signalStrengths.put(w.BSSID,String.valueOf(w.level));
                        }

                        System.out.println("final"+scanResults);
                        JSONObject jobject = new JSONObject(scanResults);
                        System.out.println("final signalstrenght"+signalStrengths);
                        System.out.println("final map"+jobject.toString());
                    }


                }
                catch(Exception e){
                    // Any failure, such as a null WiFi service, marks the map as unsuccessful but
                    // keeps the entries already put.
                    scanResults.put("success","false");
                }
                // schedule clean up process after 5 seconds.
                // clear previous schedule for cleanup, if any
                if(cleanupTask != null)
                    handler.removeCallbacks(cleanupTask);
                cleanupTask = new Runnable() {
                    @Override
                    public void run() {
                        finishScan();
                    }
                };
                // Because every broadcast first removes the pending task, finishScan runs 5
                // seconds after the last broadcast; for example, broadcasts at 0 s and 3 s end the
                // scan at 8 s.
                handler.postDelayed(cleanupTask, 5000);
            }
        };

        /**
         * Starts the scan in the constructor. With a listener, the caller gets a progress call now
         * and the maps later through finishScan; with none, finishScan runs before the constructor
         * returns.
         */
        WifiScanner(WifiManager wifiManager, JsonCallback listener) {
            this.wifiManager = wifiManager;
            this.listener = listener;
            scanResults = new HashMap<>();
            signalStrengths=new HashMap<>();
            handler = new Handler();
            cleanupTask = null;
            scanCount = 0;
            // scanCount becomes 1, so the progress call below reports 1 * 100 / 3 = 33 percent.
            scanCount++;

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                // Registered on the application context, so the receiver is not tied to any
                // activity; finishScan unregisters it from that same context.
                SafeApplication.getAppContext().registerReceiver(scanReceiver, intentFilter);
            wifiManager.startScan();
            }
            catch(Exception e){
                scanResults.put("success","false");
                // With a listener, the scan ends here, since no result broadcast will follow;
                // without one, finishScan runs below.
                if(listener != null)
                    finishScan();
                Log.i("WifiScanning","Not able to unregister receiver "+e.getMessage());

            }

            // The listener's onError doubles as a progress channel, with a percentage as the first
            // argument and a status text as the second.
            if(listener != null)
                listener.onError(scanCount * 100 / 3, "WiFi scan " + scanCount + "/3, " + scanResults.size() + " APs found");
            else
                finishScan();

        }

        /**
         * Delivers 100 percent progress and then both JSON maps to the listener, if any, and
         * unregisters the receiver.
         */
        private void finishScan() {
            String msg = "WiFi scans done " + scanCount + "/3, " + scanResults.size() + " APs found";
            Log.d("DBGLGHDR", WifiScanner.class.getName() + ":" + msg);
            if(listener != null) {
                listener.onError(100, msg);
                listener.onJsonResult(getScanResultsJson(),getSignalStrengthJson());
            }
            try{
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which the catch turns into a log line.
                SafeApplication.getAppContext().unregisterReceiver(scanReceiver);
            }
            catch(Exception e){
                Log.i("WifiScanning","Not able to unregister receiver "+e.getMessage());

            }
        }

        /**
         * Builds a JSONObject from whichever map the receiver installed last.
         */
        public JSONObject getScanResultsJson() {
            JSONObject jobject = new JSONObject(scanResults);
            return  jobject;
        }

        public JSONObject getSignalStrengthJson() {
            JSONObject jobject = new JSONObject(signalStrengths);
            return jobject;
        }
    }

    /**
     * Depends on init() having set instance. It returns the scanner's current map only when
     * listener is null; with a listener it returns null, and the results arrive through the
     * callback.
     */
    public static JSONObject scanWifi(JsonCallback listener) {
        return instance.startWifiScan(listener);
    }

    private JSONObject startWifiScan(JsonCallback listener) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a WiFi service no scanner is built, so a listener passed in never hears back.
        if(wifiManager == null) return null;
        WifiScanner wifiScanner = new WifiScanner(wifiManager, listener);
        if(listener == null)
            return wifiScanner.getScanResultsJson();
        return null;
    }

    public enum ConnectionType {
        WIFI, MOBILE, OTHER, BLUETOOTH
    }

    /**
     * Returns the cached snapshot from init() or setActiveNetworkInfo, which may differ from the
     * current network state.
     */
    public static NetworkInfo getActiveNetworkInfo2() {
        return activeNetwork;
    }

    public static void setActiveNetworkInfo(NetworkInfo n) {
        activeNetwork = n;
    }

    /**
     * Any exception, such as a SecurityException when READ_PHONE_STATE is not granted, yields "Not
     * Available"; a null from getDeviceId is returned as is.
     */
    public static String getImei(){
        String imei="";
        try {
            TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mngr.getDeviceId();
            return imei;
        } catch (Exception e) {
            return "Not Available";
        }
    }

    public static String getIpAddress(){
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiMgr == null) return null;

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if(wifiInfo == null) return null;
        // WifiInfo gives the IPv4 address packed into an int; the text returned is whatever
        // AppUtils.intToIp makes of it.
        int ip = wifiInfo.getIpAddress();
        String ipAddress = AppUtils.intToIp(ip);
        return ipAddress;
    }

    public static String getMacAddress(){
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiMgr == null) return null;

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if(wifiInfo == null) return null;
        String mac = wifiInfo.getMacAddress();
        return mac;
    }

    public static String getWifiInfoJson(){
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if(wifiMgr == null) return null;
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if(wifiInfo == null) return null;

        // The SSID goes in exactly as WifiInfo returns it, which for a UTF-8 name includes
        // surrounding double quotes.
        Map<String,String> wifiInfoMap = new HashMap<String, String>();
        wifiInfoMap.put("BSSID",wifiInfo.getBSSID());
        wifiInfoMap.put("SSID",wifiInfo.getSSID());
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(wifiInfoMap);
        return json;
    }


    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isMobileDataOn() {
        // True only for a connected network of TYPE_MOBILE, so while WiFi is the active network
        // this reports false even if mobile data is switched on.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.isConnected()) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkInternetAvailable() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        if(!isConnected) {
            // Uses the application context, so the toast needs no activity.
            Toast.makeText(SafeApplication.getAppContext(), "No Internet available!", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    public static boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * MOBILE, OTHER and BLUETOOTH events go to QuizLogger as CRITICAL entries; a null type matches
     * no branch and writes nothing.
     */
    public static void logConnectionEvent(String event, ConnectionType type) {

        if(type == ConnectionType.WIFI) {
            // WiFi events are not logged
        } else if(type == ConnectionType.MOBILE) {
            QuizLogger.log(new QuizLogger.LogEntry(event, QuizLogger.LogEntry.Severity.CRITICAL));
        } else if(type == ConnectionType.OTHER){
            QuizLogger.log(new QuizLogger.LogEntry(event, QuizLogger.LogEntry.Severity.CRITICAL));
        } else if(type == ConnectionType.BLUETOOTH) {
            QuizLogger.log(new QuizLogger.LogEntry(event, QuizLogger.LogEntry.Severity.CRITICAL));
        }
    }

    /**
     * With a null map, a scanWifi(null) call supplies the scan part; nothing is logged when the
     * WiFi service or the connection info is missing.
     */
    public static void logWifiScan(JSONObject wifiscansMap){

        // Each default stays in the output for any field that cannot be read.
        String mac="Not Found";
        String ip="Not Found";
        String ssid = "";
        String imeistring="Not Found";
        String bssid="Not Found";

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager mngr = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        if(wifiManager == null)
        {
            return;
        }
        else
        {
            WifiInfo wifiinfo= wifiManager.getConnectionInfo();
            if(wifiinfo != null)
            {
                ssid = wifiinfo.getSSID();
                if(ssid == null) ssid = "";

                // Removes the first and last character, for example the quoted name "Lab" becomes
                // Lab, and a two-character value becomes empty.
                if(ssid.length() >= 2)
                    ssid =  ssid.substring(1,ssid.length()-1);

                // the IMEI and BSSID are only taken when the WiFi details were read successfully
                try{
                    String connectedBssid=wifiinfo.getBSSID();
                    if(connectedBssid == null) connectedBssid = "Not Found";

                    ip = AppUtils.intToIp(wifiinfo.getIpAddress());
                    mac = wifiinfo.getMacAddress();
                    try{
                        // A throwing IMEI read leaves "Not Found" and does not stop the BSSID from
                        // being recorded.
                        imeistring = mngr.getDeviceId();
                    }
                    catch(Exception e){

                    }
                    bssid = connectedBssid;
                }
                catch(Exception e){
                    // Only ip is reset; bssid keeps "Not Found" because it is assigned last, and
                    // mac keeps whatever was read before the failure.
                    ip = "Not Found";
                }

                JSONObject jsonObject;

                // scanWifi(null) returns the scanner's map as soon as the constructor finishes,
                // without waiting for a result broadcast.
                if(wifiscansMap==null)
                    jsonObject = scanWifi(null);
                else
                    jsonObject=wifiscansMap;

                JSONObject mainobject = new JSONObject();
                try {
                    // JSONObject.put removes the key when the value is null, so a null MAC, IMEI
                    // or scan map leaves that key out of the output.
                    mainobject.put("Wifi SSID", ssid);
                    mainobject.put("Wifi BSSID", bssid);
                    mainobject.put("IP Addr", ip);
                    mainobject.put("Mac", mac);
                    mainobject.put("wifi_signature", jsonObject);
                    mainobject.put("IMEI", imeistring);

                    System.out.println("Final output json"+mainobject.toString());
                } catch (JSONException e) {
                    System.out.println("hello");
                }

                String jsonstring="{\"Wifi SSID\": "+ssid+", \"Wifi BSSID\": "+bssid+", \"IP Addr\": \""+ip+"\", \"Mac\": \""+mac+"\"," +
                        "\"wifi_signature\": "+jsonObject+", \"IMEI\" : \""+imeistring+"\"}";

                System.out.println("Final output string"+jsonstring);
                // The full JSON text is passed both as the entry's message and as its fourth
                // argument.
                QuizLogger.log(new QuizLogger.LogEntry(mainobject.toString(), QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.WIFISCAN, mainobject.toString(), true));
            }
        }

    }
}
