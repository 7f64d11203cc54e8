/*
 * Singleton that runs attendance marking: startMarking builds an AttendanceMarkRequest for the
 * current time, and markAttendance records that time under the user/course key and posts the
 * request. uploadPending instead pops one stored request and posts it. Every HTTP reply arrives in
 * onStatusResult, which maps the status code and body to a message and a SubmitResult. Any reply
 * that is not final is stored again. For pending uploads with a final result, it chains to the
 * next stored request until none are left. currentToken and callback are shared instance fields
 * that each call overwrites, so a reply is matched to whichever request is current when it
 * arrives.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceCallback.SubmitResult;
import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates an attendance marking request and uploads it to the server, saving it for later
 * submission when the upload fails.
 */
public class AttendanceManager implements StatusCallback,AttendanceMarkCallback {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AttendanceManager instance;

    /**
     * Request being marked or uploaded; startMarking or uploadPending sets it, and submitRequest,
     * onStatusResult and onAttendanceMarked read it.
     */
    private AttendanceMarkRequest currentToken;

    @Override
    public TimeTracker getTracker() {
        // Created lazily, so callers that reach it through StatusCallback always get a tracker.
        if (syncState == null)
            syncState = new TimeTracker();
        return syncState;
    }

    private TimeTracker syncState;

    /**
     * Listener for the current operation; onStatusResult, onAttendanceMarked and onAttendanceError
     * check it for null before each event.
     */
    private AttendanceCallback callback;

    private AttendanceManager(){ }

    public static AttendanceManager getInstance() {
        if(instance==null)
            instance = new AttendanceManager();
        return instance;
    }

    /**
     * Built once by getIsoFormat and reused afterwards.
     */
    private static  SimpleDateFormat isoFormat;

    /**
     * Get the slot delta of the last attendance for the given course. Returns Long.MAX_VALUE
     * if the course is not available, no previous attendance is stored or no slot matches.
     * @param emailId userid
     * @param course course name
     */
    public static long minutesSinceLastAttendance(String emailId, String course){
        if(course==null  || course.equals(AppConstants.noCourseAvailableMessage)){
            Log.e(AttendanceManager.class.getName(), "Course not available");
            return Long.MAX_VALUE;
        }
        Date lastAttendance = loadLastDate(emailId,course);
        if(lastAttendance==null){
            Log.e(AttendanceManager.class.getName(), "Prev attendance date not found");
            return Long.MAX_VALUE;
        }

        AttendanceResponse.Course detail = null;
        // Linear scan of the cached course details; the first entry whose code equals course is
        // used.
        ArrayList<AttendanceResponse.Course> courses = PrefUtils.getCourseItemsDetail();
        for(AttendanceResponse.Course cs : courses){
            if(cs.getCode().equals(course)){
                detail = cs;
                break;
            }
        }

        if(detail==null){
            Log.e(AttendanceManager.class.getName(), "Did not match in any slot");
            return Long.MAX_VALUE;
        }
        return detail.getNextSlotDelta(lastAttendance);
    }

    public static String formatIso(Date d){
        return getIsoFormat().format(d);
    }

    /**
     * Any exception, including one from a malformed or null string, gives null instead of being
     * thrown, so callers must check the result.
     */
    public static Date parseIso(String dateStr){
        try {
            return getIsoFormat().parse(dateStr);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * For example, user "u1" and class "CS101" give "attendance_u1_CS101".
     */
    public static String attendanceKey(String emailId, String classCode){
        return "attendance_"+emailId + "_" + classCode;
    }

    /**
     * Builds a new formatter on each call, using the same zone as the stored ISO strings so the
     * shown time matches client_time.
     */
    public static String formatDisplay(Date date){
        SimpleDateFormat fmt = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return fmt.format(date);
    }

    /**
     * Get last attendance date time for the given course-email (Nullable)
     * @param emailId userid
     * @param course course name
     * @return date of attendance
     */
    public static Date loadLastDate(String emailId, String course){
        // markAttendance writes the request's client_time string under this key.
        String key = attendanceKey(emailId,course);
        String str = PrefUtils.getString2(key, null);
        if(str==null){
            return null;
        }
        Date date = parseIso(str);
        // An unparsable value is deleted, so later calls find no key and return null at once; this
        // call still returns null.
        if(date==null){
            Log.e(AttendanceManager.class.getName(), "Some expection while loading date. Cache cleared. attendance_key="+ key + " date_str=" + str);
            PrefUtils.removeKey(key);
        }
        return date;
    }

    /**
     * The pattern carries no offset, so the zone is fixed here; stored strings then read the same
     * whatever the device's default zone.
     */
    private static SimpleDateFormat getIsoFormat(){
        if(isoFormat==null){
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        }

        return isoFormat;
    }

    /**
     * Gets called when attendance marking token/request exists, uploads it to server.
     * result of this request is given to onStatusResult.
     */
    private void submitRequest(String doOnSuccess) {
        // doOnSuccess goes to HttpClient as the request tag and returns as the tag argument of
        // onStatusResult, which branches on "uploadPending".
        String urltosend =  AppConstants.getApiUrl() + "attendance/";
        Gson converter = new Gson();
        // Serializes currentToken as it is at the moment of sending.
        String json = converter.toJson(currentToken);
        Log.d("DBGLGHDR", AttendanceManager.class.getName() + ":" + json);
        new HttpClient.ServerRequestTask().execute(urltosend, this, json, doOnSuccess);
    }

    /**
     * This method is called by HTTPClient, when a status result has arrived.
     * @param tag - parameter passed while calling HttpClient which is passed into result
     * @param httpResult - string result of HTTP request
     * @param responseCode status code got from HTTP request
     */
    @Override
    public final void onStatusResult(String tag, String httpResult, Integer responseCode) {
        Log.d("DBGLGHDR", "doneNetworkOperation, tag="+ tag + ",responseCode=" + responseCode+",responseBody=" + httpResult);

        // Defaults to a network error that is saved for later; the branches below change the
        // message and, for final outcomes, the result.
        String errorMsg = "Network Error";
        SubmitResult submitResult = SubmitResult.SAVED_FOR_LATER;
        // A null code means no HTTP response was received.
        if(responseCode == null){
            // no response: keep the network error and save for later
        }else if(responseCode == 404){
            errorMsg = "Unknown url";
        }else if(responseCode == 403 || responseCode == 401 ){
            errorMsg = "You are not authorized!";
        }else if(responseCode == 414 ){
            errorMsg = "Please update the Safe App from Playstore";
            // Treated as final: SUCCESS keeps the request from being stored again.
            submitResult = SubmitResult.SUCCESS;
        }else if(responseCode == 400 ){
            // The 400 body is read as a JSON object; a "detail" equal to the invalid-version
            // message is final like 414, and any other detail is shown while the request is still
            // saved.
            try {
                Type mapType = new TypeToken<Map<String,Object>>() {}.getType();
                Gson gson = new Gson();

                Map<String,Object> msgRes = gson.fromJson(httpResult, mapType);
                if (msgRes.containsKey("detail")) {
                    if(msgRes.get("detail").equals(AppConstants.invalidAppVersionMessage)){
                        errorMsg = AppConstants.unsupportedVersionMessage;
                        submitResult = SubmitResult.SUCCESS;
                    }else
                        errorMsg = (String) msgRes.get("detail");
                }else
                    errorMsg = msgRes.toString();
            } catch (Exception e){
                // Reached when the body is not a JSON object or a non-string detail fails the
                // cast; the request stays saved for later.
                errorMsg = "Unknown error";
            }
        }else if(responseCode != 200){
            // Any other code, such as 500, keeps SAVED_FOR_LATER.
            errorMsg = "Unknown network error!";
        }else if(httpResult != null){
            try {

                Type mapType = new TypeToken<Map<String,Object>>() {}.getType();
                Gson gson = new Gson();

                Map<String,Object> msgRes = gson.fromJson(httpResult, mapType);
                // Any "success" key makes the outcome final, even when its value is false, so
                // rejected marks are not retried. If a later step throws, SUCCESS stays set.
                if (msgRes.containsKey("success")) {
                    submitResult = SubmitResult.SUCCESS;
                    // Gson maps JSON booleans in a Map<String,Object> to Boolean; any other value
                    // fails this cast and goes to the catch below.
                    boolean success = ((Boolean) msgRes.get("success")).booleanValue();
                    if (success) {
                        Date d;
                        // The time shown is the request's own client_time, not a time from the
                        // server.
                        d = parseIso(currentToken.client_time);
                        errorMsg = "Attendance marked successfully at " + formatDisplay(d) +" for "+ currentToken.course;
                    } else if(msgRes.containsKey("errors")){
                        // Gson reads a JSON array in an Object-valued map as an ArrayList, which
                        // is printed through toString.
                        errorMsg = "Attendance marking error: " + ((ArrayList<Object>) msgRes.get("errors")).toString();
                    }
                    else{
                        errorMsg = "Attendance marking error response from server";
                    }
                } else
                    errorMsg = "Attendance not submitted, unknown error from server";

            }catch (Exception e){
                Log.e(AttendanceManager.class.getName(),"Exception while parsing response " + httpResult);
                errorMsg = "Unknown exception";
            }
        }
        // The user id is read when the reply arrives, so it is whoever is current at that moment.
        String emailId = OfflineQuizStore.getCurrentUser().getUserId();
        boolean clearCallback = true;
        if(submitResult == SubmitResult.SAVED_FOR_LATER){
            // Puts the request back in the pending store; the returned count is shown as the
            // pending total.
            int storedCount = PrefUtils.addAttendance(emailId, currentToken);
            errorMsg += "\nAttendance marking has been saved for submission later.\n"
                    + "Total pending attendance submissions for userId(" + emailId + ") = " + storedCount;
        }else{

            // For a pending upload with more requests stored, the next one starts at once and
            // replaces currentToken; clearCallback then turns this result into a progress event
            // instead of a finish.
            if(tag.equals("uploadPending")) { // and if another token available
                if(PrefUtils.hasAttendancePending(emailId)){
                    clearCallback = false;
                    uploadPending(callback);
                }

            }
            // Runs for every final outcome, from either tag.
            QuizStateMachine.submitAudioLog();
        }

        if(callback!=null) {
            if(clearCallback) {
                // Once the last pending request is handled, the message becomes an all-uploaded
                // summary.
                if (tag.equals("uploadPending") && !PrefUtils.hasAttendancePending(emailId)) {
                    errorMsg = "All pending attendance submissions uploaded successfully for userId(" + emailId + ")";
                }
                callback.onSubmitFinished(submitResult, errorMsg);
            }
            else{
                callback.onProgress(0,errorMsg);
            }

        }
    }


    @Override
    public void onAttendanceMarked() {
        if(callback!=null)
            callback.onMarked(currentToken);
    }

    @Override
    public void onAttendanceError(int state, String error) {
        if(callback!=null)
            callback.onProgress(state, error);
    }

    /**
     * Needs startMarking to have run first, because currentToken.course is read below.
     */
    public void markAttendance(){
        int sentence_index = 0;
        if(callback!=null) {
            callback.onProgress(sentence_index,"Attendance marking ready to be uploaded to server");
            Log.d("DBGLGHDR", AttendanceManager.class.getName() + ":Attendance marking ready to be uploaded to server");
        }
        String key = attendanceKey(OfflineQuizStore.getCurrentUser().getUserId(), currentToken.course);
        String timeStr = currentToken.client_time;
        // The mark time is stored before the upload, so minutesSinceLastAttendance sees it whether
        // or not the upload succeeds.
        PrefUtils.saveString(key, timeStr);
        submitRequest("uploadOne"); // the result callback is given.
    }


    /**
     * Only stores the callback and builds the request stamped with the current time; nothing is
     * sent until markAttendance.
     */
    public void startMarking(String email, AttendanceCallback callback){
        this.callback = callback;
        Calendar c = Calendar.getInstance();
        Date ct =  c.getTime();
        currentToken = new AttendanceMarkRequest(email, ct, this);
    }

    public void uploadPending(AttendanceCallback callback) {
        this.callback = callback;
        String emailId = OfflineQuizStore.getCurrentUser().getUserId();
        // This return leaves the new callback set but sends it no event.
        if(emailId==null){
            Log.e(AttendanceManager.class.getName(), "tryUploadPending called when not logged in!");
            return;
        }
        // Pops one stored request; null means the pending store is empty for this user.
        currentToken = PrefUtils.popAttendance(emailId);
        if(currentToken==null){
            callback.onSubmitFinished(SubmitResult.SUCCESS, "No pending attendance upload");
            return;
        }
        // Called on every resend, just before submitRequest serializes the request.
        currentToken.updateSecondsSinceMark();
        submitRequest("uploadPending");
    }
}
