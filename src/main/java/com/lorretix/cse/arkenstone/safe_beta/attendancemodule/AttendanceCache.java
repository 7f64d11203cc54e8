/*
 * Keeps attendance tokens as Gson JSON strings in app preferences through PrefUtils, under a key
 * the caller supplies. A key holds either a whole list of tokens (addToken, loadTokens,
 * saveTokens, latestToken, removeLatestToken) or one token (saveToken, loadToken). Both forms are
 * stored as plain strings, so a key has to be read back in the same form it was written. List
 * changes are read-modify-write: the whole list is loaded, changed and written back. The last
 * element counts as the newest.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AttendanceCache {

    /**
     * Passes null as the default, so a key that was never written gives null.
     */
    public static String loadValue(String cacheKey){
        return  PrefUtils.getString2(cacheKey, null);
    }

    public static void saveValue(String cacheKey, String val){
        PrefUtils.saveString(cacheKey, val);
    }

    /**
     * Appends at the end and rewrites the whole list, so the new token becomes the one latestToken
     * returns.
     */
    public static void addToken(String key, AttendanceToken newToken){
        ArrayList<AttendanceToken> tokens = AttendanceCache.loadTokens(key);
        tokens.add(newToken);
        AttendanceCache.saveTokens(key, tokens);
    }

    /**
     * Loads attendance tokens from cache
     * @return array of tokens stored previosuly
     */
    public static ArrayList<AttendanceToken> loadTokens(String key){
        ArrayList<AttendanceToken> tokens;
        String tokensString = PrefUtils.getString2(key, null);
        if (tokensString != null) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // AttendanceToken objects and not plain maps.
            Type tokensType = new TypeToken<ArrayList<AttendanceToken>>() {}.getType();
            tokens = PrefUtils.getGson().fromJson(tokensString, tokensType);
        } else {
            // A missing key gives a new empty list, so callers can add to the result without
            // checking for null.
            tokens = new ArrayList<>();
        }
        return tokens;
    }

    public static AttendanceToken loadToken( String key){
        AttendanceToken token = null;
        String tokenString = PrefUtils.getString2(key, null);
        if (tokenString != null) {
            Type tokensType = new TypeToken<AttendanceToken>() {}.getType();
            token = PrefUtils.getGson().fromJson(tokenString, tokensType);
        }
        return token;
    }
    public static AttendanceToken latestToken(String classCode) {
        ArrayList<AttendanceToken> tokens = loadTokens(classCode);
        if (tokens == null || tokens.isEmpty()) { // no token stored
            return null;
        } else {
            return tokens.get(tokens.size()-1);
        }
    }

    /**
     * An empty list returns early, so nothing is written back.
     */
    public static void removeLatestToken(String classCode){
        ArrayList<AttendanceToken> tokens = loadTokens(classCode);
        if(tokens.isEmpty())
            return;
        tokens.remove(tokens.size()-1);
        saveTokens(classCode,tokens);
    }

    /**
     * Writes one token's JSON and overwrites whatever was under the key, including a list.
     */
    public static void saveToken(String key, AttendanceToken token){
        String tokensString = PrefUtils.getGson().toJson(token);
        PrefUtils.saveString(key, tokensString);
    }

    public static void saveTokens(String key,ArrayList<AttendanceToken> tokens) {
        String tokensString = PrefUtils.getGson().toJson(tokens);
        PrefUtils.saveString(key, tokensString);
    }

}
