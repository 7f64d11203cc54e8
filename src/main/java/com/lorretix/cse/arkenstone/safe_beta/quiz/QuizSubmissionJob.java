/*
 * Builds one quiz submission as a background job and sends it. The constructor snapshots
 * everything to send: it collects questions through QuizSubmitter, reads the stored quiz log,
 * rewrites each log entry with formatQuizLogEntry, stamps the submission time and adds
 * seconds_since_mark, leaving the JSON in submitResponse. onRun posts that JSON, then uploads any
 * images still marked "notsent". A thrown exception hands control to shouldReRunOnThrowable for a
 * delayed rerun, and onCancel records the job as a failed upload once the queue gives up.
 * errorMessage is shared state: onRun sets it before a failure so onCancel can show it.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The fields set in the constructor carry the payload and target to onRun, so the quiz state is
 * not read again when the job runs.
 */
public class QuizSubmissionJob extends Job {

    /**
     * Shown by onCancel; onRun overwrites it with the server's detail or a fixed text before
     * failing, so this default remains only when no path set it.
     */
    String errorMessage = "Unknown error";

    String submitUrl;
    String quizId, userId;
    String submitResponse;
    String logFilePath;

    protected QuizSubmissionJob() {
        // Priority 10; runs only with a network connection; is persisted so it outlives the
        // process; and shares the "quizSubmission" group, so jobs in that group run one at a time.
        super(new Params(10).requireNetwork().persist().groupBy("quizSubmission"));
        Map<String, Object> submitObject = new HashMap<>();
        ArrayList<Question> quesList = QuizSubmitter.instance.collectQuizQuestions();

        // The quiz title fills the %s in the path, so a title "t1" gives the API base followed by
        // quiz/t1/submit/.
        submitUrl=(String.format(Locale.ENGLISH, AppConstants.getApiUrl() + "quiz/%s/submit/", QuizState.getQuizTitle()));

        quizId=QuizState.getQuizId();
        userId=QuizState.getQuizTitle();
        logFilePath=QuizState.getLogFileName();

        submitObject.put("quizData", quesList);

        // The log is stored under the log file name as a JSON array of strings. If nothing is
        // stored, fromJson gets null and returns null, the loop is skipped, and quizLog is written
        // as null because createGson serializes nulls.
        String quizLogString= PrefUtils.getString2(logFilePath, null);
        Type quizLogStringListType=new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> quizLogStringList=new Gson().fromJson(quizLogString, quizLogStringListType);
        if(quizLogStringList!=null){
            // Each entry is replaced in place by its reformatted JSON; an entry that cannot be
            // parsed stays as it was.
            for(int i=0; i<quizLogStringList.size(); i++){
                quizLogStringList.set(i, formatQuizLogEntry(quizLogStringList.get(i)));
            }
        }

        submitObject.put("quizLog", quizLogStringList);
        // Set here so addSecondsSinceMark has a time to measure from; both use the same pattern
        // and time zone.
        submitObject.put("submissionTime",formatSubmissionTime());
        submitObject.put("device_reg_token",PrefsManager.getInitStatus());
        Log.d(">>>>>>>>>>","Submit time token : "+PrefsManager.getInitStatus());
        // Convert submitObject using Gson
        submitResponse = QuizSubmitter.createGson().toJson(submitObject);
        // A failure here is only logged, so submitResponse keeps the JSON without
        // seconds_since_mark.
        try
        {
            submitResponse = addSecondsSinceMark(submitResponse);
            Log.e("QuizSubmissionJob", "updated time sucessfully");

        }
        catch(Exception e)
        {
            Log.e("QuizSubmissionJob", "Exception while seconds since marks " + e.getMessage());
        }
        
        QuizStateMachine.logDebug("Added submission job");
    }

    /**
     * Adds the seconds elapsed since the submission time to the submission JSON.
     * @param data submission JSON
     * @return the updated JSON, or the given one if it could not be updated
     */
    private String addSecondsSinceMark(String data)
    {
        Map<String, Object> quizLog = null;
        // logString starts as the input, so any exception below returns the JSON unchanged.
        String logString = data;
        try
        {
            Type stringObjectMap= new TypeToken<Map<String, Object>>(){}.getType();
            // The whole payload is parsed back into a generic map: nested values become Gson's own
            // maps, lists, strings and doubles, and are written again with a plain Gson.
            quizLog = new Gson().fromJson(data, stringObjectMap);
            //get the time for seconds since mark

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Formatting and parsing both use the Asia/Kolkata zone, so the difference does not
            // depend on the device's zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date nowDate = Calendar.getInstance().getTime();
            Date logDate;

            String quizStartTimeString = (String) quizLog.get("submissionTime" );
            // With no submissionTime, the current time is used and stored, which yields 0 seconds.
            if(quizStartTimeString == null)
            {
                quizStartTimeString = simpleDateFormat.format(nowDate);
                quizLog.put("submissionTime", quizStartTimeString);
            }

            logDate = simpleDateFormat.parse(quizStartTimeString);
            long diff = nowDate.getTime() - logDate.getTime();
            // Truncated to whole seconds, so a 90 500 ms gap gives 90; a negative gap is clamped
            // to 0 on the next line.
            long seconds_since_mark = (diff / 1000);
            seconds_since_mark = seconds_since_mark < 0 ? 0 : seconds_since_mark;
            // Stored as a string, not a number.
            quizLog.put("seconds_since_mark", Long.toString(seconds_since_mark));
            logString = new Gson().toJson(quizLog);
        }catch(Exception e)
        {
            Log.e("QuizSubmissionJob", "Exception while seconds since marks " + e.getMessage());
            e.printStackTrace();
        }
        return logString;
    }

    /**
     * Rebuilds one log entry, given as JSON with "url" and a "data" object holding "timestamp",
     * into a map with only those two keys. It adds data.seconds_since_mark as the whole seconds
     * from that timestamp to now, clamped at 0; any other top-level keys are dropped. If the JSON
     * does not parse, "data" is missing or the timestamp does not match the pattern, the exception
     * is caught and the original string is returned.
     */
    private String formatQuizLogEntry(String quizStr){
        Map<String, Object> quizMap;
        Map<String, Object> formatedMap = new HashMap<>();
        try{
            Type stringObjectMap = new TypeToken<Map<String, Object>>(){}.getType();
            quizMap = new Gson().fromJson(quizStr, stringObjectMap);
            // Gson decodes nested objects in a Map<String, Object> as LinkedTreeMap, so this cast
            // holds; the same map is edited and reused under "data".
            LinkedTreeMap dataMap=(LinkedTreeMap)quizMap.get("data");

            formatedMap.put("url", quizMap.get("url"));

            String processedAt = (String)dataMap.get("timestamp");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date nowDate=Calendar.getInstance().getTime();
            Date processedAtDate = simpleDateFormat.parse(processedAt);
            // A timestamp 45 s before now gives a diff of 45 000 ms and the value "45".
            long diff = nowDate.getTime() - processedAtDate.getTime();
            long seconds_since_mark = (diff / 1000);
            seconds_since_mark = seconds_since_mark < 0 ? 0 : seconds_since_mark;
            dataMap.put("seconds_since_mark", Long.toString(seconds_since_mark));
            formatedMap.put("data", dataMap);
            
            return new Gson().toJson(formatedMap);
        }catch(Exception e)
        {
            Log.e("QuizSubmissionJob", "Exception while seconds since marks " + e.getMessage());
            e.printStackTrace();
        }
        return quizStr;
    }

    @Override
    public void onAdded(){
        // Only writes to the loading screen's debug log once the queue has taken the job.
        QuizLoadingScreen.getInstance().appendDebugLog("Submission job added");
    }

    @Override
    protected int getRetryLimit(){
        // The queue stops rerunning the job after this many runs and then calls onCancel.
        return 2;
    }

    /**
     * Called when the job has finally failed and will not be run again.
     * Stores the job as a failed upload and shows the error on the quiz screen.
     *
     * @param cancelReason the reason why this job was cancelled.
     * @param throwable    the error that caused the cancellation, if any.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Logger.logError(Logger.getCallerLocation(),"Too many retries for sending the final submission");
        // Both branches store this job as a failed upload and show errorMessage; only when there
        // is no throwable is the message replaced with the fixed retry text.
        if(throwable != null) {
            Log.d("subresp5", errorMessage);
            FailedUpload.addFailedUpload(this);
            // The error is posted with runOnUiThread because onCancel is called by the queue, not
            // from the activity.
            QuizState.getQuizActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuizState.getQuizActivity().showSubmitError(errorMessage);
                }
            });
        }
        else{
            FailedUpload.addFailedUpload(this);
            errorMessage = "Too many retries for sending the final submission";
            QuizState.getQuizActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuizState.getQuizActivity().showSubmitError(errorMessage);
                }
            });
        }
    }

    /**
     * Current time as yyyy-MM-dd'T'HH:mm:ss in the Asia/Kolkata zone, with no fraction or offset:
     * the same pattern that addSecondsSinceMark and formatQuizLogEntry parse.
     */
    public String formatSubmissionTime()
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date nowDate=Calendar.getInstance().getTime();
        return simpleDateFormat.format(nowDate);
    }

    /**
     * Posts the stored JSON once per run. A normal return ends the job, and throwing lets the
     * queue retry through shouldReRunOnThrowable. Three cases throw: a null response, a status
     * other than 200 or 400, and a 200 whose images could not all be sent. A 400 returns normally,
     * so the server's rejection is final and the quiz is closed.
     */
    @Override
    public void onRun() throws Exception {
        Response submitResponseObject =  HttpClient.postAuthenticated(submitUrl ,submitResponse, null);
        if (submitResponseObject != null && submitResponseObject.code() == 200)
        {
            // The body is read to the end and discarded.
            submitResponseObject.body().string();

            boolean imagesuploaded=true;
            // The image map is keyed by quiz and user, and each value is "sent" or "notsent".
            // uploadImage flips entries to "sent", so a rerun only sends images still pending.
            Map<String, String> imagestatus= PrefUtils.getStringMap(PrefUtils.imagesKey(quizId,PrefsManager.getUsername()));
            if(imagestatus!=null && imagestatus.size()>0){
                Set uploadset=imagestatus.entrySet();
                Iterator iterator= uploadset.iterator();
                while (iterator.hasNext()){
                    Map.Entry me= (Map.Entry)iterator.next();
                    if(me.getValue().equals("notsent")){
                        if(!uploadImage((String)me.getKey())) {
                            // stop at the first image that could not be sent
                            imagesuploaded=false;
                            break;
                        }
                    }
                }
            }
            if(imagesuploaded) {
                QuizLoadingScreen.getInstance().setCountdownText("Submitted Successfully");
                QuizLoadingScreen.getInstance().appendDebugLog("Submission Complete");

                // The quiz is closed only if the active quiz is still the one this job was built
                // for; if another quiz has started since, it is left open.
                if(QuizState.getQuizId().equals(quizId)) {
                    QuizState.getQuizActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is created inside the UI runnable, so it binds to the
                            // main looper; finishQuiz runs one second later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    QuizState.getQuizActivity().finishQuiz();
                                }
                            }, 1000);
                        }
                    });
                }
            } else {
                errorMessage="Not able to send all images";
                QuizLoadingScreen.getInstance().appendDebugLog("Server error while trying to Submit");
                // Throwing makes the queue rerun the whole job, which posts the submission again
                // before it retries the pending images.
                throw new Exception();
            }
        }
        else
        {
            //handle error here
            if(submitResponseObject != null)
            {
                if(submitResponseObject.code() == 400)
                {
                    Gson gsn = new Gson();
                    Type type = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    Map<String, Object> errorMap = gsn.fromJson(submitResponseObject.body().string(), type);
                    if(errorMap.get("detail") != null)
                    {
                        QuizLoadingScreen.getInstance().appendDebugLog("Server error : "+errorMap.get("detail").toString());
                        errorMessage=errorMap.get("detail").toString();
                    }
                    // a 400 response is not retried
                    QuizLoadingScreen.getInstance().setCountdownText("Abort Quiz");
                    // The same one-second close as after a success, again only for the matching
                    // quiz.
                    if(QuizState.getQuizId().equals(quizId)) {
                        QuizState.getQuizActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        QuizState.getQuizActivity().finishQuiz();
                                    }
                                }, 1000);
                            }
                        });
                    }
                }
                else{
                    //handle error here
                    Gson gsn = new Gson();
                    Type type = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    // Any status other than 200 or 400 reads the body as a JSON error map and
                    // keeps its detail for onCancel.
                    Map<String, Object> errorMap = gsn.fromJson(submitResponseObject.body().string(), type);
                    Logger.logError(Logger.getCallerLocation(), "Submission: Error in http response." + errorMap.toString());
                    if(errorMap.get("detail") != null)
                        errorMessage=errorMap.get("detail").toString();
                    QuizLoadingScreen.getInstance().appendDebugLog("Server error while trying to Submit");
                    throw new Exception();
                }
            }
            else {
                // no response received
                Logger.logError(Logger.getCallerLocation(), "Submission: HttpResponse is null");
                errorMessage="No response from server";
                QuizLoadingScreen.getInstance().appendDebugLog("Server error while trying to Submit");
                throw new Exception();
            }

        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        QuizStateMachine.logInfo("Retry submission of quiz on failure quiz id : " +quizId );
        // Every failure is rerun after an exponential backoff that starts from 20 ms and grows
        // with runCount; getRetryLimit caps the number of runs.
        return  RetryConstraint.createExponentialBackoff(runCount,20L);
    }

    /**
     * Return the JSON and URL fixed at construction.
     */
    public String getSubmitResponse() {
        return submitResponse;
    }

    public String getQuizId() {
        return quizId;
    }
    public String getSubmitUrl(){
        return submitUrl;
    }

    /**
     * Sends one image file as a multipart form part named "ansimage", with the stored path as the
     * file name and a JPEG body, through the shared default client. It returns true only for a
     * 200, which also marks the path "sent" in the per-quiz image map. Any other status or any
     * exception returns false and leaves the entry "notsent".
     */
    public boolean uploadImage(String path) {
        boolean filesent = false;
        MediaType MEDIA_TYPE_JPEG = MediaType.get("image/jpeg");
        File file = FileUtils.getInternalFile(path);
        String url = AppConstants.getApiUrl() + "quiz/uploadImage/";
        TimeTracker timeTracker = new TimeTracker();

        try {
            Uri baseUri = Uri.parse(url);
            Uri.Builder builder = baseUri.buildUpon();
            String fullUrl = builder.build().toString();
            Log.d("ImageUpload", "url:" + fullUrl);
            OkHttpClient client = HttpClient.getDefaultClient();

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("ansimage", path,
                            RequestBody.create(MEDIA_TYPE_JPEG, file))
                    .build();

            Request request = new Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                    .build();
            timeTracker.start();
            Response imageuploadresponse=client.newCall(request).execute();
            boolean sent = false;
            if (imageuploadresponse.code()==200) {
                PrefUtils.putMapEntry(PrefUtils.imagesKey(quizId,PrefsManager.getUsername()),path,"sent");
                sent = true;
            }
            Log.d("ImageResponse", imageuploadresponse.toString());

            timeTracker.stop();
            // Closing the response releases the connection; its body is never read.
            imageuploadresponse.close();
            filesent = sent;

        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            Log.d("Imageerror",e.toString());
        }
        return filesent;
    }

}
