/*
 * Keeps the app's persistent state in the default SharedPreferences from SafeApplication, as
 * primitives, string sets, or Gson JSON strings under fixed keys or keys built by the caller.
 * Lists and maps, such as pending attendance requests, failed uploads, quiz caches and image maps,
 * are changed read-modify-write: each change loads the whole JSON value, edits it in memory and
 * writes it back under the same key. All writes go through getEditor and commitEditor.
 * getCacheMap, getQuizLogs and putInMap each use the passed id itself as the key, so one id's key
 * holds only one of these shapes at a time.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceMarkRequest;
import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.model.QuizItem;
import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.QuestionTypeAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefUtils {
    private static Gson quizGson = null;
    /**
     * Shared plain Gson, created on the first getGson call.
     */
    private static Gson gson = null;

    public PrefUtils() {
    }

    /**
     * Concatenates task id, quiz id and a suffix with no separator, e.g. task "t1" and quiz "q9"
     * give "t1q9images".
     */
    public static String imagesKey(String quizId, String taskId) {
        return taskId + quizId + "images";
    }

    /**
     * Returns def only when the key is absent; a stored value is parsed as a JSON array of
     * strings.
     */
    public static ArrayList<String> getStringList(String key, ArrayList<String> def) {
        String tmp = getString2(key, null);
        if (tmp == null) {
            return def;
        }
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return getGson().fromJson(tmp, type);
    }

    /**
     * Linear scan of the stored pending list; a request matches only when both its course and its
     * formatted client time equal the arguments exactly.
     */
    public static boolean containsAttendance(String listName, String course, String time) {
        ArrayList<AttendanceMarkRequest> requests = getAttendanceList(listName);
        if (requests.isEmpty()) {
            return false;
        }

        for(AttendanceMarkRequest r: requests) {
            Log.i(">>>>>>>>>>>","Attendance Matching" + r.getCourse()+"\t" +course+"\t"+time+"\t"+r.getFormattedClientTime());
            if (r.getCourse().equals(course) && r.getFormattedClientTime().equals(time)) {
                return true;
            }
        }
        return false;
    }



    public static boolean hasKey(String key) {
        return getPrefs().contains(key);
    }

    public static void removeKey(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public static void removeKeys(String firstKey, String secondKey) {
        removeKey(firstKey);
        removeKey(secondKey);
    }

    public static synchronized long getLong2(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static synchronized void saveLong(String name, long val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(name, val);
        commitEditor(editor);
    }
    public static boolean getBoolean2(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static synchronized void saveBoolean(String name, boolean val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(name, val);
        commitEditor(editor);
    }

    /**
     * apply queues the write and updates memory at once; commit then blocks the calling thread
     * until the preferences file is written.
     */
    private static void commitEditor(SharedPreferences.Editor editor) {
        editor.apply();
        editor.commit();
    }

    public static String getString2(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static synchronized void saveString(String name, String val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(name, val);
        commitEditor(editor);
    }


    public static synchronized void saveStringSet(String name, Set<String> val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putStringSet(name, val);
        commitEditor(editor);
    }

    public static void setUserId(String userId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("user_id", userId);
        commitEditor(editor);
    }

    /**
     * val is unboxed for putInt, so a null Integer throws NullPointerException.
     */
    public static synchronized void saveInt(String name, Integer val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(name, val);
        commitEditor(editor);
    }

    public static int getInt2(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static Set<String> getStringSet2(String key, Set<String> def) {
        return getPrefs().getStringSet(key, def);
    }

    public static void removePref(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        commitEditor(editor);
    }

    public static void setCourseList(Set<String> courses) {
        saveStringSet("courselist", courses);
    }

    /**
     * A null response stores an empty string instead of removing the key, so hasKey stays true for
     * "courseItemsDetail".
     */
    public static void saveCourseItems(AttendanceResponse response) {
        if (response == null) {
            saveString("courseItemsDetail", "");
        } else {
            ArrayList<AttendanceResponse.Course> courses = response.getResult();
            saveString("courseItemsDetail", getGson().toJson(courses));
        }
    }

    /**
     * Same key and JSON encoding as saveCourseItems, taking the course list directly.
     */
    public static void saveCourseItemList(ArrayList<AttendanceResponse.Course> courses) {
        if (courses == null) {
            saveString("courseItemsDetail", "");
        } else
            saveString("courseItemsDetail", getGson().toJson(courses));
    }

    /**
     * Returns null only when the key was never written or was removed; otherwise decodes the JSON
     * array of Course.
     */
    public static ArrayList<AttendanceResponse.Course> getCourseItemsDetail() {
        String tmp = getString2("courseItemsDetail", null);
        if (tmp != null) {
            Type type = new TypeToken<ArrayList<AttendanceResponse.Course>>() {}.getType();
            return getGson().fromJson(tmp, type);
        }
        return null;
    }

    public static String getUsername() {
        return getString2("username", "");
    }

    public static boolean wasLoggedInOnce() {
        return getBoolean2("loggedinatleastonce", false);
    }

    public static void setLoggedInAtLeastOnce(Boolean bool) {
        saveBoolean("loggedinatleastonce", bool);
    }
    /**
     * e.g. listName "late" gives "failedAttendanceListlate"; each list name is its own stack.
     */
    private static String failedAttendanceKey(String listName) {
        return "failedAttendanceList" + listName;
    }

    /**
     * Minimal stack stored in SharedPreferences, without a peek operation.
     * Pop writes the remaining stack back to SharedPreferences.
     *
     * @param listName suffix of the key, see failedAttendanceKey
     */
    public static AttendanceMarkRequest popAttendance(String listName) {
        ArrayList<AttendanceMarkRequest> requests = getAttendanceList(listName);
        if (requests == null || requests.isEmpty()) {
            return null;
        }
        int lastIndex = requests.size()-1;
        AttendanceMarkRequest elem = requests.remove(lastIndex); //remove the last index
        // The shortened list is stored before returning, so the popped request is no longer kept
        // anywhere; putting it back takes addAttendance.
        saveAttendanceList(listName, requests);
        return elem;
    }

    /**
     * Pushes onto the end of the stack and returns the new size, e.g. pushing onto two stored
     * requests returns 3.
     */
    public static int addAttendance(String listName, AttendanceMarkRequest attendanceObj) {
        ArrayList<AttendanceMarkRequest> requests = getAttendanceList(listName);
        requests.add(attendanceObj);
        saveAttendanceList(listName, requests);
        return requests.size();
    }

    public static boolean hasAttendancePending(String listName) {
        return !getAttendanceList(listName).isEmpty();
    }

    private static void saveAttendanceList(String listName, ArrayList<AttendanceMarkRequest> requests) {
        String tmp = getGson().toJson(requests);
        saveString(failedAttendanceKey(listName), tmp);
    }

    /**
     * An unset key defaults to "" and yields a new empty list, so containsAttendance,
     * hasAttendancePending and addAttendance can use the result without a null check.
     */
    public static ArrayList<AttendanceMarkRequest> getAttendanceList(String listName) {
        String tmp = getString2(failedAttendanceKey(listName), "");
        Type type = new TypeToken<ArrayList<AttendanceMarkRequest>>() {}.getType();
        if (tmp.isEmpty()) {
            return new ArrayList<>();
        }
        return getGson().fromJson(tmp, type);
    }


    /**
     * A missing key defaults to "{}", so an empty map comes back rather than null.
     */
    public static HashMap<Integer, QuizItem> getCacheMap(String quizId) {
        String tmp = getString2(quizId, "{}");
        Type type = new TypeToken<HashMap<Integer, QuizItem> >() {}.getType();
        return getGson().fromJson(tmp, type);
    }

    /**
     * A missing key passes null to Gson, which returns null; a parse failure is caught, printed
     * and also gives null, so callers must handle null.
     */
    public static Map<String, String> getStringMap(String key) {
        try {
            String jsonStr = getString2(key, null);
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = getGson().fromJson(jsonStr, type);
            return map;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Map<String, ?> getAllPrefs() {
        return getPrefs().getAll();
    }

    public static Set<String> getCourseList() {
        return getStringSet2("courselist", null);
    }
    public static void setSelfieCourseList(Set<String> courses){
        saveStringSet("selfiecourselist",courses);
    }
    public static Set<String> getSelfieCourseList(){
        return getStringSet2("selfiecourselist", null);
    }

    public static void setInstructorHotspotCourses(Set<String> courses){
        saveStringSet("instructorhotspotcourselist",courses);
    }

    /**
     * An entry with the same question id is overwritten, so saving a question twice keeps only the
     * latest QuizItem.
     */
    public static void saveCacheEntry(String quizId, Question question) {
        HashMap<Integer, QuizItem> map = getCacheMap(quizId);
        map.put(question.getId(), new QuizItem(question));
        String str = getGson().toJson(map);
        saveString(quizId, str);
        Log.d("SAVED_CACHE", str);
    }

    public static void clearQuizLogs(String quizId) {
        try {
            removeKey(quizId);
        } catch(Exception ex) {
            Log.e("PrefUtils.clearQuizLogs", "Not able to clear quiz cahced logs" + ex.getMessage());
        }
    }

    /**
     * Decoded with getQuizGson so Question values go through QuestionTypeAdapter; a missing key
     * defaults to "[]" and gives an empty list. saveQuizLogs encodes with the plain Gson.
     */
    public static ArrayList<QuestionModule> getQuizLogs(String quizId) {
        String tmp = getString2(quizId, "[]");
        Type type = new TypeToken<ArrayList<QuestionModule>>() {}.getType();
        return getQuizGson().fromJson(tmp, type);
    }

    public static void saveQuizLogs(String quizId, ArrayList<QuestionModule> questionModules) {
        saveString(quizId, getGson().toJson(questionModules));
    }

    /**
     * Returns -1 when no time was stored.
     */
    public static long getTimeChanged() {
        return getLong2("time_changed", -1L);
    }

    public static void setTimeChanged(long time2) {
        saveLong("time_changed", time2);
    }

    /**
     * Replaces the whole stored set.
     */
    public static void setOfflineQuizList(Set<String> courses) {
        saveStringSet("offlineQuizList", courses);
    }

    public static void addOfflineQuiz(String quizId) {
        // The set from getStringSet may be the instance held by SharedPreferences, so a copy is
        // modified here and then saved back.
        Set<String> uuids = new HashSet<>(getStringSet2("offlineQuizList", new HashSet<String>()));
        uuids.add(quizId);
        setOfflineQuizList(uuids);
    }



    /**
     * All failed uploads live as one JSON array under "failedUploadList"; an absent key gives a
     * new empty list rather than null.
     */
    public static ArrayList<FailedUpload> getFailedUploads() {
        ArrayList<FailedUpload> res = new ArrayList<>();
        String key = "failedUploadList";
        String tmp = getString2(key, "");
        Type type = new TypeToken<ArrayList<FailedUpload>>(){}.getType();
        if(tmp.isEmpty()) {
            return res;
        } else {
            return getGson().fromJson(tmp, type);
        }
    }

    /**
     * Check if there is a failed upload for a course
     * @param course compared only for the courseId part for the failed upload String
     */
    public static boolean hasFailedUploadForCourse(String course) {
        try {
            ArrayList<FailedUpload> failedUploads = getFailedUploads();
            if (failedUploads.isEmpty()) {
                return false;
            }
            for (FailedUpload f : failedUploads) {
                if (f.getQuizUuid() == null) continue;
                // The course is the text before the first dot of the quiz id, e.g. "CS101.quiz7"
                // gives "CS101"; an id without a dot is compared whole.
                String fuCourse = f.getQuizUuid().split("\\.")[0];
                if (fuCourse.equals(course)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e("PrefUtils", "failed upload present failed course: "+course+"\t"+ex.getMessage());
            return false;
        }
    }

    public static boolean hasFailedUploads() {
        return !getFailedUploads().isEmpty();
    }

    public static void setLoginToken(String token) {
        saveString("logintoken", token);
    }

    public static String getLoginToken() {
        return getString2("logintoken", null);
    }

    public static void saveStringList(String key, ArrayList<String> list) {
        saveString(key, getGson().toJson(list));
    }

    public static void appendToList(String key, String event) {
        ArrayList<String> current = getStringList(key, new ArrayList<String>());
        current.add(event);
        saveString(key, getGson().toJson(current));
    }

    /**
     * Drops stored uploads that share the quiz id or url, merges their quizLog arrays into the new
     * upload's data, then appends it.
     */
    public static void addFailedUpload(FailedUpload failedUpload) {
        ArrayList<FailedUpload> failedUploads = getFailedUploads();
        String quizUuid = failedUpload.getQuizUuid();
        if (quizUuid == null) {
            Log.e("PrefUti.addFailedUpload", "No quiz id in failed upload. Malformed FU ");
            return;
        }
        String url = failedUpload.getUrl();
        // carry over quiz logs of an already stored upload with the same quiz id or url
        ArrayList<QuestionModule> quizLogs = null;
        // Matching earlier entries are removed and replaced by the new one. When more than one
        // matches, the last match's quizLog wins.
        for(FailedUpload f: new ArrayList<>(failedUploads)) {
            // The loop walks a copy, so removing f from failedUploads does not disturb iteration.
            // A null url matches only by quiz id.
            if ((quizUuid.equals(f.getQuizUuid())) || (url != null && url.equals(f.getUrl()))) {
                failedUploads.remove(f);
                Type type1 = new TypeToken<Map<String,Object>>() {
                }.getType();
                String oldData = f.getDataTobeSent();
                Map<String, Object> oldMap = getGson().fromJson(oldData, type1);
                if (oldMap.containsKey("quizLog")) {
                    quizLogs = (ArrayList<QuestionModule>)oldMap.get("quizLog");
                }
            }
        }
        if (quizLogs != null) {
            Type type = new TypeToken<Map<String,Object>>(){}.getType();
            String current = failedUpload.getDataTobeSent();
            Map<String,Object> mp = getGson().fromJson(current, type);
            // Without a quizLog in the new data, the carried-over logs are inserted; otherwise
            // they are appended after the new ones, e.g. new [a] and old [b, c] give [a, b, c].
            if (!mp.containsKey("quizLog")) {
                mp.put("quizLog", quizLogs);
            } else {
                ArrayList<QuestionModule> arrayCurr = (ArrayList<QuestionModule>) mp.get("quizLog");
                arrayCurr.addAll(quizLogs);
                mp.put("quizLog", arrayCurr);
            }
            // Re-encodes the merged map, replacing the upload's data string before it is stored.
            failedUpload.setDataTobeSent(getGson().toJson(mp));

        }
        // The new upload always goes to the end of the list.
        failedUploads.add(failedUpload);
        saveFailedUploads(failedUploads);
    }
    public static void removeFailedUpload(FailedUpload f) {
        ArrayList<FailedUpload> failedUploads = getFailedUploads();
        String quizUuid = f.getQuizUuid();
        if (quizUuid == null) {
            Log.e("PrefUti.removeFromList", "No quiz id in failed upload. Malformed FU ");
            return;
        }
        String url = f.getUrl();
        // Removes only the first entry matching by quiz id or url and returns right after, so the
        // for-each loop never advances over the changed list; no match leaves storage untouched.
        for(FailedUpload elem: failedUploads) {
            if (quizUuid.equals(elem.getQuizUuid()) || (url != null && url.equals(elem.getUrl()))) {
                failedUploads.remove(elem);
                saveFailedUploads(failedUploads);
                return;
            }

        }
    }
    private static void saveFailedUploads(ArrayList<FailedUpload> failedUploads) {
        saveString("failedUploadList", getGson().toJson(failedUploads));
    }

    /*
    * Replaces the stored upload with the same quiz id, or appends it if none matches.
    * */
    public static void updateFailedUpload(FailedUpload failedUpload) {
        ArrayList<FailedUpload> failedUploads = getFailedUploads();
        ArrayList<FailedUpload> newFailedUploads = new ArrayList<>();
        boolean needSave = false;
        for(FailedUpload elem: failedUploads) {
            // Every entry with the same quiz id is replaced, not just the first; unlike
            // addFailedUpload, urls are not compared and quizLog data is not merged.
            if (elem.getQuizUuid().equals(failedUpload.getQuizUuid())) {
                newFailedUploads.add(failedUpload);
                needSave = true;
            } else {
                newFailedUploads.add(elem);
            }
        }
        // No match means the upload is appended at the end.
        if (needSave == false) {
            newFailedUploads.add(failedUpload);
        }
        saveFailedUploads(newFailedUploads);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    /**
     * Every read and write in this class goes through this one SharedPreferences instance.
     */
    private static SharedPreferences getPrefs() {
        return SafeApplication.getDefaultPreferences();
    }

    public static void setReferral(String ref) {
        saveString("referral", ref);
    }

    public static String getReferral() {
        return getString2("referral", null);
    }

    /**
     * Records serverTime in the named string map with the value "notsent"; removeFromStringMap
     * deletes such an entry.
     */
    public static void markNotSent(String listName, String serverTime) {
        putInMap(listName, serverTime, "notsent");
    }
    /**
     * Does nothing when the map is missing or unparsable; removing an absent serverTime still
     * rewrites the map.
     */
    public static void removeFromStringMap(String mapName, String serverTime) {
        Map<String, String> map = getStringMap(mapName);
        if (map == null) return;
        map.remove(serverTime);
        saveStringMap(mapName, map);
    }

    public static void saveStringMap(String name, Map<String, String> imageMap) {
        saveString(name, getGson().toJson(imageMap));
    }

    /**
     * Passes each entry's key to FileUtils.getInternalFile and deletes that file, logging and
     * continuing past any that throw, then removes the map's key.
     */
    public static void deleteImages(String quizId, String taskId) {
        Map<String, String> images = getStringMap(imagesKey(quizId, taskId));
        if (images != null) {
            for(Map.Entry<String, String> entry: images.entrySet()) {
                try {
                    FileUtils.getInternalFile(entry.getKey()).delete();
                } catch(Exception ex) {
                    Log.e("ImagesDelete", "Error while deleting images"+ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        removeKey(imagesKey(quizId, taskId));
    }

    public static void putMapEntry(String quizId, String serverTime, String fileName) {
        putInMap(quizId, serverTime, fileName);
    }

    /**
     * A missing or unparsable map starts empty, and an existing serverTime key has its value
     * overwritten.
     */
    public static void putInMap(String quizId, String serverTime, String fileName) {
        Map<String, String> map = getStringMap(quizId);
        if(map == null) {
            map = new HashMap<>();
        }
        map.put(serverTime, fileName);
        saveString(quizId, getGson().toJson(map));
    }

    /**
     * Synchronized so concurrent first calls create only one shared instance.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;

    }

    /**
     * Returns a Gson that handles Question through QuestionTypeAdapter; only getQuizLogs uses it.
     */
    private static Gson getQuizGson() {
        if(quizGson == null) {
             return new GsonBuilder()
                    .registerTypeAdapter(Question.class, new QuestionTypeAdapter())
                    .create();
        }
        return quizGson;
    }

}
