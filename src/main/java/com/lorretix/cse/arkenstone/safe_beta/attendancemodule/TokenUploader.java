/*
 * Singleton that uploads the cached AttendanceTokens for one storage key, newest first, one
 * request at a time. startUpload sets the key and callback and calls uploadNextToken, which posts
 * the last cached token. After a success reply, onStatusResult removes that token and calls
 * uploadNextToken again. The loop ends when the list is empty (SUCCESS, or NO_TOKENS_PRESENT if
 * nothing was sent) or at the first failure, which leaves the remaining tokens cached.
 * uploadStarted tells the two empty cases apart.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Uploads the stored tokens one by one and calls back the activity with the result.
 * */
public class TokenUploader implements StatusCallback {
    private static TokenUploader ourInstance;

    /**
     * Set by startUpload and used for every lookup and removal; it must stay the same while a
     * chain runs.
     */
    private String storageKey;
    @Override
    public TimeTracker getTracker() {
        return null;
    }

    public static TokenUploader getInstance() {
        if(ourInstance==null)
            ourInstance = new TokenUploader();
        return ourInstance;
    }

    private TokenUploadCallback callback;
    private TokenUploader(){
        callback = null;
        uploadStarted  = false;
    }

    /**
     * Passed to HttpClient with each request and compared with the returned tag in onStatusResult.
     */
    private String uploadTag = "INSTRUCTOR_TOKEN_UPLOAD";

    @Override
    public void onStatusResult(String tag, String httpResult, Integer responseCode) {
        Log.d("DNOLog", httpResult + " " + responseCode);
        if (tag == uploadTag) {
            String message = "Could not contact server, try again later!";
            boolean success = true;
            // A null body counts as failure whatever the code.
            if(httpResult==null){
                success = false;
            }else if(responseCode == 200) {
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Gson gson = new Gson();
                Map<String, Object> msgRes = gson.fromJson(httpResult, mapType);
                if (msgRes.containsKey("success")) {
                    success = ((Boolean) msgRes.get("success")).booleanValue();
                }
                else {
                    success = false;
                }
                message = "";
            }
            else {
                Log.d("notuploaded:", "SOMETHING WRONG!");
                success = false;
            }
            // The token is removed only after the server confirms it, then the next newest is
            // sent; a failure stops the chain and keeps the token for a retry.
            if(success){
                AttendanceCache.removeLatestToken(storageKey);
                uploadNextToken();
            }
            else
                callback.onUploadFinished(message,TokenUploadCallback.UploadResult.FAILURE);
        }
    }

    /**
     * True once any token has been sent in the current run; reset at start and when the run
     * finishes.
     */
    private boolean uploadStarted;
    public void uploadNextToken(){
        String urltosend = AppConstants.getApiUrl() + "attendance/upload_audio_loc_tokens/";
        Log.d("Token upload url:",urltosend);
        // Takes the newest token without removing it; removal waits for the server's confirmation.
        AttendanceToken pst = AttendanceCache.latestToken(storageKey);
        if(pst!=null) {
            // Records seconds since generation just before serializing.
            pst.updateTimeDelta();
            String json = PrefUtils.getGson().toJson(pst);
            uploadStarted = true;
            Log.d("data",json);
            new HttpClient.ServerRequestTask().execute(urltosend, this, json, uploadTag);
        }
        else {
            if(!uploadStarted)
                callback.onUploadFinished("No tokens are present in memory!", TokenUploadCallback.UploadResult.NO_TOKENS_PRESENT);
            else{
                uploadStarted = false;
                callback.onUploadFinished("All tokens are uploaded!", TokenUploadCallback.UploadResult.SUCCESS);
            }
        }
    }


    /**
     * A null key is ignored without any callback.
     */
    public void startUpload(String storageKey, TokenUploadCallback callback){
        if(storageKey!=null) {
            this.callback = callback;
            this.storageKey = storageKey;
            uploadStarted = false;
            uploadNextToken();
        }
    }
}
