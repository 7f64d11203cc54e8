/*
 * Static helpers that depend on an application Context supplied once through setAppContext. They
 * cover resource lookups, UTC date parsing and local formatting, server address resolution and
 * switching, app signature hashing, device checks, soft-keyboard handling and an instructions
 * dialog. Most methods read the static appContext, and AppConstants calls resolveBaseUrl during
 * its own class initialisation, so setAppContext must run first. Server choice flows through
 * preferences: switchServer stores the URL and suffix, then has HttpClient reinitialise from them.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static class containing some Application level functions like checking if app is running on Emulator.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class AppUtils {

    private static final AppUtils instance = new AppUtils();
    /**
     * Null until setAppContext is called. Every method below that reads it depends on that call
     * having happened.
     */
    private static Context appContext = null;

    private AppUtils() {
    }

    /**
     * Convert int to IP form.
     */
    public static String intToIp(int i) {
        int newInt = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                Integer.reverseBytes(i) : i;
        String ipAddress = null;
        byte[] byteArray = BigInteger.valueOf(newInt).toByteArray();
        try {
            // An UnknownHostException is logged and null is returned.
            ipAddress = InetAddress.getByAddress(byteArray).getHostAddress();

        } catch (UnknownHostException e) {
            Logger.logDebug(Logger.getCallerLocation(), "Unable to get host address.");
        }
        return ipAddress;
    }

    /**
     * Set application level context.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * convert density independent pixels to pixels.
     */
    public static int dpToPx(int dp) {
        Resources r = appContext.getResources();
        // With a display density of 2.0, 16 dp returns 32. The float result is truncated by the
        // cast, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Parse date in Utc timezone to Date object with both forms (with and without milliseconds).
     * Returns the millisecond format if it matches.
     */
    public static Date parseUtcDate(String s) {
        // New formatters are built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf1.setTimeZone(tz);
        sdf2.setTimeZone(tz);

        if (s == null) {
            return null;
        }

        try {
            // The millisecond pattern is tried first. A string with whole seconds before the Z
            // fails it and falls through to the second pattern. Anything matching neither returns
            // null.
            return sdf1.parse(s);
        } catch (ParseException e) {
            // do nothing
        }

        try {
            return sdf2.parse(s);
        } catch (ParseException e) {
            // do nothing
        }
        return null;
    }

    /**
     * get color from resources (file res/values/colors.xml)
     */
    public static int getColorFromRes(int colorId) {
        return appContext.getResources().getColor(colorId);
    }

    /**
     * Format date.
     */
    public static String formatDate(Date time) {
        // Day and month names follow the device's default locale, but the time is always shown in
        // Asia/Kolkata whatever the device's own time zone.
        SimpleDateFormat format1 = new SimpleDateFormat("EEE, d MMM HH:mm");

        TimeZone tzIST = TimeZone.getTimeZone("Asia/Kolkata");
        format1.setTimeZone(tzIST);

        return format1.format(time);
    }

    /**
     * get list of servers as Map of <organization_name , organization_url>.
     */
    public static Map<String, String> getServerList() {
        Map<String, String> list = new HashMap<>();
        String[] arr = appContext.getResources().getStringArray(R.array.multi_server_list);
        for (String aArr : arr) {
            // Each array entry must look like name#url. An entry without '#' throws
            // ArrayIndexOutOfBoundsException, text after a second '#' is dropped, and a repeated
            // name keeps the last URL.
            String s = aArr.split("#")[0]; //get organization name
            String url = aArr.split("#")[1]; //get organization url
            list.put(s, url);
        }
        return list;
    }

    /**
     * accesses base url from resources, or from SharedPreferences if the resource is empty
     * (then also sets the server host). Returns null if neither is available.
     */
    public static String resolveBaseUrl() {
        String base_url = appContext.getResources().getString(R.string.base_url);
        // An empty resource means the build has no fixed server, so the URL stored earlier under
        // server_url is used instead.
        if (base_url.length() == 0) {
            base_url = PrefUtils.getString2("server_url", null);
            if (base_url != null) {
                String host = base_url.replace("https://", "").replace("http://", "");
                if (host.contains(".quizserver.example"))
                    AppConstants.serverHost = host.split(".quizserver.example")[0];
                else
                    AppConstants.serverHost = host.replace(".", "_").replace(":", "_")
                            .split("/")[0];
            }
        }

        // serverHost is left unchanged when the resource is nonempty or when no URL is stored.
        return base_url;
    }

    /**
     * Get a hash of the application signature.
     */
    public static String getAppSignatureHash() {
        String key;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder sb = new StringBuilder();
            // All signing certificates are concatenated in order before hashing, so the result
            // changes whenever the set of signers changes.
            for (Signature signature : info.signatures) {
                sb.append(signature.toCharsString());
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));

            StringBuffer hexString = new StringBuffer();
            // Only the first 16 of the 32 digest bytes are used, giving 32 hex characters.
            // Single-digit values are padded, so byte 0x0A becomes "0a".
            for (int i = 0; i < 16; i++) {
                String h = Integer.toHexString(0xFF & hash[i]);
                if (h.length() == 1) hexString.append('0');
                hexString.append(h);
            }

            key = hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as missing package info or an unavailable digest, yields this
            // fixed fallback instead of an exception.
            key = "XXXXXXXXXXX";
        }
        return key;
    }

    /**
     * Return a string from resources given the resource id.
     */
    public static String getStringRes(int resId) {
        return appContext.getResources().getString(resId);
    }

    /**
     * Hides the soft keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        // nullcheck
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * This method is used to check whether application is running on Emulator or Mobile device.
     * It relies on the Build information of the Device.
     *
     * @return true if the device where application is running is an Emulator, false otherwise
     */
    public static boolean isEmulator() {
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String fingerprint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        // A single match is enough. A real device whose Build strings happen to match any of these
        // checks is also reported as an emulator.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || "google_sdk".equals(product);

    }

    /**
     * check if screen is on.
     */
    public static boolean isScreenOn2() {
        // Logs the PowerManager screen state under the QuizApp sub-tag before returning it.
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizApp", "Screen on: " + isScreenOn);
        return isScreenOn;
    }

    /**
     * returns if device is a tablet or not.
     */
    public static boolean isTablet() {
        // The masked size class is compared by value, so large and xlarge layouts count as
        // tablets, while small and normal layouts do not.
        return (appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Logs installed, running and foreground apps that may draw over other apps. Always returns false.
     */
    public static boolean logFloatingApps() {
        List<String> floatingAppsInstalledNamesList = new ArrayList<>();
        List<PackageInfo> floatingAppsList = new ArrayList<>();
        List<String> floatingAppsRunningNamesList = new ArrayList<>();
        List<String> floatingAppsForegroundNamesList = new ArrayList<>();
        List<String> floatingAppsForegroundServicesNamesList = new ArrayList<>();
        List<String> floatingAppsRunningServicesNamesList = new ArrayList<>();
        PackageManager packageManager = appContext.getPackageManager();
        ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Running processes are fetched once and later matched by a process name equal to the
        // package name. An app running under a differently named process is not seen as running.
        List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        //find list of overlay applications installed
        for (PackageInfo packageInfo : packageInfoList) {
            // The app itself is skipped even if it holds the overlay permission.
            if (packageInfo.packageName.equals(appContext.getPackageName()))
                continue;
            // An installed app counts as floating when it has been granted SYSTEM_ALERT_WINDOW.
            if (packageManager.checkPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                    packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                floatingAppsList.add(packageInfo);
                floatingAppsInstalledNamesList.add((String) packageInfo.applicationInfo
                        .loadLabel(packageManager));
                for (int i = 0; i < procInfos.size(); i++) {
                    if (procInfos.get(i).processName.equals(packageInfo.packageName)) {
                        floatingAppsRunningNamesList.add(" " +
                                packageInfo.applicationInfo.loadLabel(packageManager));
                        if (procInfos.get(i).importance ==
                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            floatingAppsForegroundNamesList.add(" " +
                                    packageInfo.applicationInfo.loadLabel(packageManager));
                        }
                    }
                }
            }
        }

        // With no overlay apps installed nothing is logged. Both exits return false, so the result
        // carries no information for callers.
        if (floatingAppsInstalledNamesList.isEmpty()) {
            return false;
        }

        //List of overlay apps which have running services
        for (PackageInfo packageInfo : floatingAppsList) {
            // The running-service list is fetched again for every overlay app. A package with
            // several running services is added once per service.
            for (ActivityManager.RunningServiceInfo service :
                    mActivityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getPackageName().equals(packageInfo.packageName)) {
                    floatingAppsRunningServicesNamesList.add(" " +
                            packageInfo.applicationInfo.loadLabel(packageManager));
                    if (service.foreground) {
                        Logger.logDebugWithTag(Logger.getCallerLocation(), "Service Foreground",
                                "last activity time" + service.lastActivityTime + " " + service.started);
                        floatingAppsForegroundServicesNamesList.add(" " +
                                packageInfo.applicationInfo.loadLabel(packageManager));
                    }
                }
            }
        }

        Logger.logDebug(Logger.getCallerLocation(), "list of floating apps installed " +
                floatingAppsInstalledNamesList.toString());
        Logger.logDebug(Logger.getCallerLocation(), "list of floating apps running  " +
                floatingAppsRunningNamesList.toString());
        Logger.logDebug(Logger.getCallerLocation(), "list of floating apps foreground " +
                floatingAppsForegroundNamesList.toString());
        Logger.logDebug(Logger.getCallerLocation(), "list of floating app services running " +
                floatingAppsRunningServicesNamesList.toString());
        Logger.logDebug(Logger.getCallerLocation(), "list of floating app services running foreground " +
                floatingAppsForegroundServicesNamesList.toString());
        return false;
    }

    /**
     * switch the server whose suffix is specified.
     */
    public static void switchServer(String serverUrl, String suffix) {
        // For suffix "lo" the stored server_url is written back unchanged, so serverUrl is ignored
        // and only the suffix changes. Any other suffix replaces the stored address with
        // serverUrl. A null suffix throws NullPointerException.
        if (suffix.equals("lo")) {
            PrefUtils.saveString("server_url", PrefUtils.getString2("server_url", null));
        } else {
            PrefUtils.saveString("server_url", serverUrl);
        }
        PrefsManager.setServerSuffix(suffix);
        // Runs after both preferences are saved, so HttpClient reads the new values.
        HttpClient.initServerUrl(appContext);
    }

    /**
     * setup the touch listener on view and its children, so that keyboard is hidden if touched outside an EditText.
     */
    public static void setupHideKeyboardOnTouch(final View view, final Activity activity) {

        // EditTexts get no listener, so touching one can still bring up the keyboard; touching any
        // other view hides it.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        // Walks the whole view tree recursively, so it must run after the layout is inflated.
        // Views added later get no listener.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView, activity);
            }
        }
    }

    /**
     * Shows the instructions dialog. Its checkbox stores whether the dialog should be shown again,
     * and OK starts the permission requests through PermissionUtils.
     */
    public static void showInstructionsDialog(final Activity activity) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        LayoutInflater li = activity.getLayoutInflater();
        // Passing the decor view as parent with attachToRoot false gives the root correct layout
        // params without adding it to the window.
        View dialogView = li.inflate(R.layout.instruction_dialog,
                (ViewGroup) activity.getWindow().getDecorView().getRootView(), false);
        CheckBox checkBox = dialogView.findViewById(R.id.instruction_skip);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveInstructionsPref(isChecked, activity);
            }
        });

        // Not cancellable, so back presses and outside taps do nothing. OK, which always starts
        // the permission requests, is the only way to close the dialog.
        alertDialogBuilder
                .setTitle("General Instructions")
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PermissionUtils.requestPermissions(activity);
                    }
                })
                .setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    static void saveInstructionsPref(boolean instructions, Activity activity) {
        final String key = "pref_show_instructions";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The value is inverted: ticking the skip box stores false under pref_show_instructions,
        // and unticking stores true. apply writes asynchronously.
        prefs.edit().putBoolean(key, !instructions).apply();
    }

}
