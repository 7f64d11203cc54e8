/*
 * Keeps frequently read user state in static fields, so callers avoid repeated SharedPreferences
 * reads. Username, roll number and instructor flag are cached in memory and written through to
 * PrefUtils when set. Organisation, photo URL and server suffix go to PrefUtils on every call.
 * Session key, init status, loader and extras live only in memory and are lost when the process
 * ends. All state is static and shared across the app with no synchronisation.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache;

import java.util.HashMap;

/**
 * Get single and set one-time variables for faster access than SharedPreferences.
 *
 */
public final class PrefsManager {
    private static final PrefsManager instance = new PrefsManager();
    private static String sessionKey;
    private static String cachedUsername;
    /**
     * Read once when the class loads. refreshInstructorFlag rereads it when the stored value may
     * have been changed elsewhere.
     */
    private static Boolean isInstructor = PrefUtils.getBoolean2(AppConstants.keyIsInstructor, false);
    private static WebViewCache loader;
    /**
     * Default value until setInitStatus is called; this class assigns no other value itself.
     */
    private static String initStatus = "UN_INIT";
    /**
     * In-memory only. putExtra with an existing key replaces the old value, and getExtra returns
     * null for a missing key.
     */
    private static HashMap<String, String> extras = new HashMap<>();
    /**
     * Package-visible cache behind getRollNumber; null or empty means it has not been loaded yet.
     */
    static String rollNumber;

    private PrefsManager() {
    }

    /**
     * Checks if the extras map has a particular key or not.
     */
    public static Boolean hasExtra(String s) {
        return extras.containsKey(s);
    }

    /**
     * Get Initial Status .
     */
    public static String getInitStatus() {
        return initStatus;
    }

    /**
     * Get value for key from extras map.
     */
    public static String getExtra(String s) {
        return extras.get(s);
    }

    /**
     * refresh instructor flag.
     */
    public static Boolean refreshInstructorFlag() {
        isInstructor = PrefUtils.getBoolean2(AppConstants.keyIsInstructor, false);
        return isInstructor;
    }

    /**
     * Get session key.
     */
    public static String getSessionKey() {
        return sessionKey;
    }


    //
    // Single Pref
    //

    /**
     * Get Login Token.
     */
    public static String getStoredToken() {
        return PrefUtils.getLoginToken();
    }

    /**
     * Get cached username.
     */
    public static String getCachedUsername() {
        return cachedUsername;
    }

    /**
     * Get Username.
     */
    public static String getUsername() {
        // Check cached value (avoids SharedPreference seek)
        if (cachedUsername == null || cachedUsername.length() == 0)
            cachedUsername = PrefUtils.getString2("username", "");
        // An empty cache triggers a preference read on every call, so with no stored name each
        // call costs a lookup. A nonempty name is read only once.
        return cachedUsername;
    }

    public static String getSelectedOrganisation() {
        // Returns null when no organisation has been stored.
        return PrefUtils.getString2("selected_organisation", null);
    }

    public static String getPhotoUrl() {
        return PrefUtils.getString2("photo_url", null);
    }

    public static String getRollNumber() {
        // Same lazy fill as getUsername, falling back to an empty string when nothing is stored.
        if (rollNumber == null || rollNumber.length() == 0)
            rollNumber = PrefUtils.getString2("ROLL_NUMBER", "");
        return rollNumber;
    }

    public static String getServerSuffix() {
        return PrefUtils.getString2("server_suffix", null);
    }

    public static WebViewCache getLoader() {
        return loader;
    }

    /**
     * removes extra from HashMap.
     */
    public static void removeExtra(String key) {
        extras.remove(key);
    }

    /**
     * Set Initial Status.
     */
    public static void setInitStatus(String initStatus) {
        PrefsManager.initStatus = initStatus;
    }

    /**
     * Put key into Hashmap.
     */
    public static void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Set instructor flag.
     */
    public static void setInstructorFlag(Boolean bool) {
        // Persists first, then updates the cache, so a later refreshInstructorFlag returns the
        // same value.
        PrefUtils.saveBoolean(AppConstants.keyIsInstructor, bool);
        isInstructor = bool;
    }

    /**
     * Set session key.
     */
    public static void setSessionKey(String key) {
        sessionKey = key;
    }


    //
    // Simple getters and setters
    //

    /**
     * removes pref with particular key.
     */
    public static void removePref(String keyCsrfToken) {
        PrefUtils.setLoginToken(keyCsrfToken);
    }

    /**
     * Set username.
     */
    public static void setUsername(String username) {
        PrefUtils.saveString("username", username);
        // Keeping the cache in step matters because getUsername only rereads preferences when the
        // cache is empty.
        cachedUsername = username; // Update the cached value
    }

    /**
     * Set Selected Organisation.
     */
    public static void setSelectedOrganisation(String organisation) {
        PrefUtils.saveString("selected_organisation", organisation);
    }

    /**
     * set photo url.
     */
    public static void setPhotoUrl(String photo_url) {
        PrefUtils.saveString("photo_url", photo_url);
    }

    /**
     * set roll number.
     */
    public static void setRollNumber(String rollNumber) {
        // Setting the cache as well lets getRollNumber return this value without rereading
        // preferences, unless the value is null or empty.
        PrefsManager.rollNumber = rollNumber;
        PrefUtils.saveString("ROLL_NUMBER", rollNumber);
    }

    /**
     * sets loader.
     */
    public static void setLoader(WebViewCache loader) {
        PrefsManager.loader = loader;
    }

    public static void setServerSuffix(String suffix) {
        // Persisted only; getServerSuffix reads it back from preferences on every call.
        PrefUtils.saveString("server_suffix", suffix);
    }
}
