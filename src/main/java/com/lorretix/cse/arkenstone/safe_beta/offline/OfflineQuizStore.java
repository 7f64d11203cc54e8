/*
 * Holds static shared state for offline quizzes: one lazily built Gson, the cached logged-in
 * QuizUser, and per-quiz state strings in AppPrefs. State keys are the user id plus the quiz id
 * plus _state, or the anonymous prefix plus the quiz id when there is no user.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import com.google.gson.Gson;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;

public class OfflineQuizStore {
    private static Gson gson;
    public static QuizUser currentUser;
    public static synchronized Gson getGson() {
        if (gson == null){
            gson = new Gson();
        }
        return gson;
    }
    public static synchronized QuizUser getCurrentUser() {
        // Reloads from the saved user JSON when the cache is empty or belongs to a different
        // PrefsManager username. With no saved JSON, the old cache is returned, which may be null.
        if (currentUser == null || !currentUser.getUserId().equals(PrefsManager.getUsername())) {
            String str = AppPrefs.getString("tray_prefs_logged_in_user");
            if (!str.isEmpty()) {
                currentUser = getGson().fromJson(str, QuizUser.class);
            }
        }
        return currentUser;
    }
    static String getStateValue(String id){
        if (getCurrentUser()!= null)
            return AppPrefs.getString(getCurrentUser().userId+id+"_state");
        else
            return AppPrefs.getString(AppConstants.keyAnonUserId + id +"_state");
    }
    public static void saveCurrentUser() {
        AppPrefs.putString("tray_prefs_logged_in_user", getGson().toJson(getCurrentUser()));
    }
    /**
     * Stores a new user without touching the cache, so getCurrentUser reads it only when the cache
     * is null or its id differs.
     */
    public static void saveUser(String userId, String userName, String password) {
        QuizUser temp = new QuizUser(userId, userName, password);
        AppPrefs.putString("tray_prefs_logged_in_user", getGson().toJson(temp));
    }
    public static void saveState(String id, String state){
        if (getCurrentUser()!= null)
            AppPrefs.putString(getCurrentUser().userId+id+"_state",state);
        else
            AppPrefs.putString(AppConstants.keyAnonUserId + id + "_state",state);
    }
}
