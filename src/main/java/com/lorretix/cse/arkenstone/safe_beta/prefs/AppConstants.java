/*
 * Holds process-wide server addresses, preference keys and user-facing messages. serverUrl,
 * baseUrl and tempImagePath are computed once, when the class is first loaded, through
 * AppUtils.resolveBaseUrl and FileUtils. Both need their application context set before any field
 * here is touched. apiUrl and rootUrl start from that base address but can be replaced later
 * through their setters.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * It consists of all application level constants like base url.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class AppConstants {

    public static String serverHost = "";
    /**
     * resolveBaseUrl may fill serverHost as a side effect, so serverHost only has a meaningful
     * value after this field has been initialised.
     */
    public static final String serverUrl = AppUtils.resolveBaseUrl();
    public static String serverSuffix = "";

    /**
     * Same value as serverUrl. Both are final, so they keep the address resolved at class load
     * even after setApiUrl or setRootUrl change the mutable copies.
     */
    public static final String baseUrl = serverUrl;
    public static final String tempImagePath = FileUtils
            .getInternalFilesDirectory()
            .getAbsolutePath() + "/tempImage";

    //Common
    private static String apiUrl = baseUrl + "api/";
    /**
     * Unlike baseUrl, this and apiUrl follow setRootUrl and setApiUrl, so callers that must see a
     * switched server should use the getters.
     */
    private static String rootUrl = baseUrl;
    public static String apiPath = "api/";

    /**
     * Private and never reassigned in this class, so getInstructorFlag always returns false. The
     * persisted flag is handled by PrefsManager.
     */
    private static Boolean instructorFlag = false;
    public static String keyIsInstructor = "IS_INSTRUCTOR";
    public static String keyStartingSequence = "STARTING_SEQUENCE";


    //Messages
    public static String noCourseSelectedMessage = "No Course Selected";
    public static String noCourseAvailableMessage = "No Course Available";

    public static String noQuizSelectedMessage = "No Quiz Selected";
    public static String noQuizAvailableMessage = "No Quiz Available";

    public static String invalidAppVersionMessage = "Invalid app version";
    public static String unsupportedVersionMessage = "App version a2.9.39 not supported. \nPress Ok to go to play store and update the application.";

    public static String noMatchMessage = "No Match!";

    //Additional data
    public static String keyPrevSubmissionData = "prev_submission_additional_data";
    public static String keyAnonUserId = "AnonuserID";
    public static String keyAnonUserName = "AnonUserName";
    public static String keyAnonCollegeName = "AnonCollegeName";


    //Maps day names to ISO day index
    public static Map<String, Integer> weekdayIndex = new HashMap<String, Integer>() {{
        // Monday is 1 and Sunday is 7, so a lookup of "Sun" gives 7. Keys are three-letter English
        // abbreviations, and any other spelling returns null.
        put("Mon", 1);
        put("Tue", 2);
        put("Wed", 3);
        put("Thu", 4);
        put("Fri", 5);
        put("Sat", 6);
        put("Sun", 7);
    }};

    public static Boolean getInstructorFlag() {
        return instructorFlag;
    }

    public static String getApiUrl() {
        return apiUrl;
    }

    public static String getRootUrl() {
        return rootUrl;
    }

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public static void setRootUrl(String url) {
        rootUrl = url;
    }
}
