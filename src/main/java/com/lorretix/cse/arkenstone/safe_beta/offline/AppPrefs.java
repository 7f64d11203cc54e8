/*
 * Static helpers that read and write ints and strings by key in one shared Tray AppPreferences
 * store, so callers need no Context. Missing keys read as 0 or as an empty string.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import net.grandcentrix.tray.AppPreferences;

public class AppPrefs {

    private static AppPreferences store;

    public static int getInt(String key) {
        return getStore().getInt(key, 0);
    }

    public static String getString(String key) {
        return getStore().getString(key, "");
    }

    /**
     * The store is built on first use from the application context, and every later call reuses
     * it.
     */
    private static AppPreferences getStore() {
        if (AppPrefs.store == null)
            AppPrefs.store = new AppPreferences(SafeApplication.getAppContext());
        return AppPrefs.store;
    }

    public static void putInt(String key, int value) {
        getStore().put(key, value);
    }

    public static void putString(String key, String value) {
        getStore().put(key, value);
    }
}
