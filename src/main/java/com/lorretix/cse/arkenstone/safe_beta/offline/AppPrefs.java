package com.lorretix.cse.arkenstone.safe_beta.offline;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import g.a.a.a;

/**
 * Static key-value store whose backing object is made on first use from the application context.
 */
public class AppPrefs {

    private static a store;

    /**
     * Missing int keys read as 0 and missing string keys as an empty string.
     */
    public static int getInt(String key) {
        return getStore().l(key, 0);
    }

    public static String getString(String key) {
        return getStore().o(key, "");
    }

    private static a getStore() {
        if (AppPrefs.store == null)
            AppPrefs.store = new a(SafeApplication.getAppContext());
        return AppPrefs.store;
    }

    public static void putInt(String key, int value) {
        getStore().h(key, value);
    }

    public static void putString(String key, String value) {
        getStore().i(key, value);
    }
}
