/*
 * Keeps a quiz submission that has not yet reached the server as a Gson-serialized record in the
 * list that PrefUtils stores, and later retries sending it. A record is built from a
 * QuizSubmissionJob, which supplies payload and URL, or from an OfflineQuizItem, whose payload
 * getPayload rebuilds from saved answer prefs and whose URL comes from the extracted quiz's .info
 * file. startUpload works on a background thread in a fixed order: unsent answer images first,
 * then the CSV log file, then the JSON payload POST. On a 404 for the log file, pending phone logs
 * are embedded in the payload instead. The main-thread step counts the attempt a success only when
 * the parsed server reply is exactly "Responses saved". Transient fields hold progress that is
 * never written out with the record.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogEntry;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.model.QuizItem;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizSubmissionJob;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizSubmitter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FailedUpload
{
    /**
     * With studentUserId this forms the prefs keys that clearQuizPrefs and getPayload use, and it
     * is the lookup key for findByQuizUuid.
     */
    @SerializedName("quizUuid")
    private String quizUuid;

    @SerializedName("url")
    String url;

    /**
     * The JSON body POSTed to url. addSecondsSinceMark, addQuizLogs and getSubmissionTime rewrite
     * it in place.
     */
    @SerializedName("dataTobeSent")
    String dataTobeSent;

    @SerializedName("studentName")
    String studentName;
    @SerializedName("studentUserId")
    String studentUserId;

    @SerializedName("loginToken")
    private String loginToken;

    /**
     * Local date-time of the last attempt, set at construction and refreshed by
     * updateUploadTryTime after every try.
     */
    @SerializedName("uploadTryTimePrettyString")
    String uploadTryTimePrettyString;

    //whether upload is in progress or not
    transient UploadState uploadState;

    /*
        this will be cleared once upload state is not an error.
     */
    transient String error_from_server;

    /**
     * The uuids as one comma-separated string, for example "a,b"; see setUuidList and getUuidList.
     */
    @SerializedName("uuid_list")
    private String uuid_list;

    /**
     * Built as studentName_userId_quizUuid_logs.csv, for example "S_7_q9_logs.csv". This is the
     * name uploadFile sends to the log endpoint.
     */
    @SerializedName("csv_logs_filename")
    private String csv_logs_filename;

    //once phone upload quiz logs with dataToBeSent, all the pending phonelogs should be marked
    //as sent, if all goes well. This storage is temporary
    transient ArrayList<String> old_uuids = new ArrayList<>();

    /**
     * Copies the user from QuizState's offline storage and the payload and URL from the job, then
     * clears the quiz prefs, because the job already carries the finished payload.
     */
    public FailedUpload(QuizSubmissionJob quizSubmissionJob) {
        studentName = QuizState.getOfflineStorage().getUserName();
        studentUserId = QuizState.getOfflineStorage().getUserId();
        dataTobeSent = quizSubmissionJob.getSubmitResponse();
        loginToken = QuizState.getOfflineQuizName();
        url = quizSubmissionJob.getSubmitUrl();
        quizUuid = quizSubmissionJob.getQuizId();
        uploadState = UploadState.IDLE;
        uploadTryTimePrettyString = DateFormat.getDateTimeInstance().format(new Date());
        csv_logs_filename = studentName + "_" + studentUserId + "_" + quizUuid + "_logs.csv";
        clearQuizPrefs();
    }

    /**
     * The payload here comes from getPayload inside the OfflineQuizItem constructor, not from a
     * submission job.
     */
    public static void enqueue(OfflineQuizItem item) {
        FailedUpload failedUpload = new FailedUpload(item);
        PrefUtils.addFailedUpload(failedUpload);
    }

    //adding seconds_since_mark to a quizData;
    private String addSecondsSinceMark(String quizData) {
        // Parses the payload into a map, adds submissionTime if it is missing, and stores the
        // whole seconds elapsed since then. For example, a submission 90 seconds before now yields
        // the string "90". Any failure, such as JSON that is not an object or an unparsable time,
        // returns the input unchanged.
        try {
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType();
            /*
            mainObject is the hash map of payload to be uploaded
             */
            Map mainObject = new Gson().fromJson(quizData, type);
            // The pattern carries no zone, so the formatter's zone is fixed to Asia/Kolkata. That
            // makes format and parse agree with getCurrentSubmissionTime, which writes times the
            // same way.
            SimpleDateFormat indFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            indFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date currentTime = Calendar.getInstance().getTime();
            String submissionTimeGot = (String) mainObject.get("submissionTime");
            //If submission time is not present then following if conditions will set a
            //submission time to mainObject after which the seconds since submission
            //is calculated
            if(submissionTimeGot == null) {
                submissionTimeGot = indFormat.format(currentTime);
                mainObject.put("submissionTime", submissionTimeGot);
            }
            Date submissionTime = indFormat.parse(submissionTimeGot);
            // Integer division drops the milliseconds, so 1999 ms counts as 1 second.
            long secondsSinceMark = (currentTime.getTime() - submissionTime.getTime())/1000;
            //never negative
            secondsSinceMark = secondsSinceMark < 0 ? 0 : secondsSinceMark;
            // Stored as a string, not a number.
            mainObject.put("seconds_since_mark", Long.toString(secondsSinceMark));
            quizData = new Gson().toJson(mainObject);
        }catch (Exception e) {
            Log.e("FailedUpload", "Exception while seconds since marks " + e.getMessage());
            e.printStackTrace();
        }
        return quizData;
    }

    public static FailedUpload addFailedUpload(QuizSubmissionJob quizSubmissionJob)
    {
        QuizStateMachine.logDebug("adding a failed upload for quiz id : "
                +quizSubmissionJob.getQuizId());
        // Persists the new record and returns that same instance to the caller.
        FailedUpload failedUpload = new FailedUpload(quizSubmissionJob);
        PrefUtils.addFailedUpload(failedUpload);

        return failedUpload;
    }

    /**
     * A linear scan of the stored list that returns the first match. Entries with a null uuid are
     * skipped, and a null argument never matches.
     */
    public static FailedUpload findByQuizUuid(String quizUuid) {
        List<FailedUpload> failedUploadList = PrefUtils.getFailedUploads();

        for(FailedUpload failedUpload : failedUploadList)
        {
            if (failedUpload.getQuizUuid() != null && failedUpload.getQuizUuid().equals(quizUuid))
                return failedUpload;
        }
        return null;
    }

    /**
     * Returns true only when the payload holds a Boolean sent_to_server that is true. A missing
     * key, a non-Boolean value or unparsable JSON all give false, since the exception is caught.
     */
    private boolean isSentToServer(String str) {
        try {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> mainObject = new Gson().fromJson(str, type);
            if(mainObject.containsKey("sent_to_server"))
                return ((Boolean) mainObject.get("sent_to_server")).booleanValue();
            else
                return false;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getUploadState maps a null state to IDLE, so these checks also work on records read back
     * from storage, where transient fields are not restored.
     */
    public boolean isUploaded()
    {
        return getUploadState().equals(UploadState.UPLOADED);
    }

    public boolean isUploading()
    {
        return getUploadState().equals(UploadState.UPLOADING);
    }
    /**
     * Turns a server body into display text. Null gives "Not connected to internet", and a JSON
     * object with a string detail gives that detail. For example, {"detail":"Quiz closed"} becomes
     * "Quiz closed". Everything else is prefixed with "Unknown Error". Because startUpload
     * compares the result with "Responses saved", a 200 reply counts only if its detail is exactly
     * that text.
     */
    public String parseErrorMessage(String msg) {
        if (msg == null)
            return "Not connected to internet";
        try {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> mainObject = new Gson().fromJson(msg, type);
            if(mainObject != null && mainObject.containsKey("detail"))
            {
                if((String) mainObject.get("detail") != null)
                    return (String) mainObject.get("detail");
                else
                    return msg;
            }
        }catch (Exception e) {
            return "Unknown Error" + msg + "\t" + e.getMessage();
        }
        return "Unknown Error" + msg;
    }

    /**
     * Removes the answer prefs and the stored images before dropping the record. Any exception is
     * only logged, so a partial removal is possible.
     */
    public void removeFromList() {
        try {
            //clearing from shared preferences before removing
            clearQuizPrefs();
            PrefUtils.deleteImages(quizUuid, studentUserId);
            PrefUtils.removeFailedUpload(this);
        }catch (Exception e)
        {
            Log.e(FailedUpload.class.getName(), "Exception while removing from list" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * All three keys share the prefix userId+quizUuid. For user "7" and quiz "q9" they are "7q9"
     * for the answer cache, "7q9M" for the question modules and "7q9log" for the quiz log, the
     * same keys getPayload reads.
     */
    public void clearQuizPrefs() {
        try {
            String key = studentUserId + quizUuid;
            String keyForQuizProgressStage = key + "M";
            String keyForQuizLog = key + "log";
            PrefUtils.removeKeys(key, keyForQuizProgressStage);
            PrefUtils.clearQuizLogs(keyForQuizLog);
        }catch (Exception e) {
            Log.e(FailedUpload.class.getName(), "Exception while removeQuizPrefs" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the HTTP status code, or 0 when an exception occurs before a response arrives. An
     * image goes as JPEG part "ansimage" to quiz/uploadImage/, and a log as CSV part "file" to
     * log/upload/. It is a blocking call, so it must run off the main thread, as startUpload does.
     */
    public int uploadFile(String filePath, boolean isLog){
        //debug tag
        String TAG = "ImageUpload";
        int response = 0;
        MediaType mediaType = MediaType.get("image/jpeg");
        if(isLog)
            mediaType = MediaType.get("text/csv");
        File file = FileUtils.getInternalFile(filePath);

        String uploadImageUrl = AppConstants.getApiUrl() + "quiz/uploadImage/";
        if(isLog)
            uploadImageUrl = AppConstants.getApiUrl() + "log/upload/";
        TimeTracker tt = new TimeTracker();

        try {

            Uri.Builder uriBuilder = Uri.parse(uploadImageUrl).buildUpon();
            String url = uriBuilder.build().toString();

            Log.d(TAG, "url:" + url);
            OkHttpClient client = HttpClient.getDefaultClient();

            RequestBody formBody;
            if(isLog) {
                formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", filePath, RequestBody.create(mediaType, file))
                        .build();
            }
            else
            {
                formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("ansimage", filePath, RequestBody.create(mediaType, file))
                        .build();
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            tt.start();

            // On 200 the path is marked "sent" in the images map, and that includes the log file.
            // startUpload only retries entries still marked "notsent", so a sent file is never
            // sent twice.
            Response r = client.newCall(request).execute();
            response = r.code();
            if(r.code() == 200)
            {
                PrefUtils.putMapEntry(PrefUtils.imagesKey(quizUuid, studentUserId),
                        filePath, "sent");
            }

            Log.d("ImageResponse", r.toString());
            tt.stop();
            r.close();

        } catch (Exception ex) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            ex.printStackTrace();
            Logger.logException(
                    Logger.getCallerLocation(), ex);
            Log.d("Imageerror", ex.toString());
        }
        return response;
    }


    /**
     * Runs the whole upload on the thread-pool executor. The background step fills succeeded and
     * resultMessage, and onPostExecute reports through callback on the main thread.
     */
    public void startUpload(final UploadCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            boolean succeeded = true;
            String resultMessage;

            @SuppressLint("StaticFieldLeak")
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Request.Builder builder = new Request.Builder()
                            .url(url);
                    // seconds_since_mark is recomputed on every attempt, so it reflects the time
                    // of this try, and the result is kept in the field.
                    dataTobeSent = addSecondsSinceMark(dataTobeSent);
                    String imagesKey = PrefUtils.imagesKey(quizUuid, studentUserId);
                    if(imagesKey != null)
                    {
                        Map<String, String> imageLoc = PrefUtils.getStringMap(imagesKey);
                        if (imageLoc != null && imageLoc.size() > 0)
                        {
                            for (Map.Entry<String, String> key : imageLoc.entrySet())
                            {
                                // Only files still marked "notsent" go out. The first non-200
                                // stops the loop and fails the attempt, while files already sent
                                // stay marked and are skipped on the next try.
                                if(key.getValue().equals("notsent"))
                                {
                                    int response = uploadFile(key.getKey(), false);
                                    if(response != 200)
                                    {
                                        succeeded = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The log file is sent only after all images succeed. A 200 marks the uuids
                    // from uuid_list as sent. A 404 embeds pending phone logs into the payload
                    // instead. Any other code fails the attempt.
                    if (succeeded) {
                        int logFileResponse = uploadFile(csv_logs_filename, true);
                        if(logFileResponse == 200)
                        {
                            saveUuidsToLogs(getUuidList());
                        }
                        else
                        {
                            if(logFileResponse == 404) {
                                // addQuizLogs fills old_uuids, but those entries are marked sent
                                // only after the payload POST returns 200.
                                dataTobeSent = addQuizLogs(dataTobeSent);
                            }
                            else {
                                resultMessage = "Not able to send quiz logs";
                                succeeded = false;
                            }
                        }
                    }
                    else
                    {
                        resultMessage = "Not able to send all images";
                    }

                    if(succeeded) {
                        RequestBody body = RequestBody.create(HttpClient.jsonMediaType, dataTobeSent);
                        builder.post(body);
                        // Identifies the app's server suffix, the device model and the API level
                        // to the server on every payload POST.
                        builder.addHeader("safeversion", AppConstants.serverSuffix);
                        builder.addHeader("devicemodel", android.os.Build.MODEL);
                        builder.addHeader("osversion",
                                Integer.toString(Build.VERSION.SDK_INT));
                        Request request = builder.build();
                        OkHttpClient client = HttpClient.getDefaultClient();
                        Response r = null;
//                    If the quizmeta is already sent to the server in previous iteration then not
//                    resending it
                        if(!isSentToServer(dataTobeSent)) {
                            r = client.newCall(request).execute();
                            if (r != null && r.code() == 200) {
                                // The 200 body still goes through parseErrorMessage, and
                                // onPostExecute needs the result to equal "Responses saved".
                                resultMessage = r.body().string();
                                resultMessage = parseErrorMessage(resultMessage);
                                if(old_uuids != null && old_uuids.size() > 0)
                                {
                                    saveUuidsToLogs(old_uuids);
                                }
                            }
                            else if(r == null) {
                                succeeded = false;
                                resultMessage = "No response";
                            }
                            else
                            {
                                succeeded = false;
                                resultMessage = r.body().string();
                                resultMessage = parseErrorMessage(resultMessage);
                            }
                        }

                        if (r != null) {
                            r.close();
                        }
                    }
                    else if (resultMessage == null)
                    {
                        resultMessage = "Not connected to internet";
                    }
                } catch (UnknownHostException e) {
                    setUploadState(UploadState.ERROR);
                    setErrorFromServer(e.getMessage());
                    e.printStackTrace();
                    succeeded = false;
                    resultMessage = "Not connected to internet";

                } catch (Exception e) {
                    setUploadState(UploadState.ERROR);
                    setErrorFromServer(e.getMessage());
                    e.printStackTrace();
                    succeeded = false;
                    resultMessage = "Exception >" + error_from_server;
                }

                return null;
            }

            @Override
            final protected void onPostExecute(Void result) {
                updateUploadTryTime();

                // Even a 200 with any other message, such as "Quiz closed", becomes a failure
                // here.
                if (resultMessage == null || !resultMessage.equals("Responses saved")) {
                    succeeded = false;
                }

                // Success removes the record and its images, marks the quiz submitted and notifies
                // the state machine before the callback runs.
                if (succeeded) {
                    removeFromList();
                    OfflineQuizStore.saveState(getQuizUuid(), "submitted");
                    setUploadState(UploadState.UPLOADED);
                    QuizStateMachine.onQuizUploaded();
                    callback.onSuccess(resultMessage);
                } else {
                    //clearing the shared preferences if there is an error in uploading quiz
                    clearQuizPrefs();
                    // The quiz is marked submitted on failure too, but the record stays in the
                    // stored list with ERROR state so it can be retried.
                    OfflineQuizStore.saveState(getQuizUuid(), "submitted");
                    setUploadState(UploadState.ERROR);
                    callback.onError(new Exception(resultMessage));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setDataTobeSent(String dataTobeSent) {
        this.dataTobeSent = dataTobeSent;
    }

    public void setErrorFromServer(String errorFromServer) {
        this.error_from_server = errorFromServer;
    }

    public void updateUploadTryTime() {
        uploadTryTimePrettyString = DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Any state other than ERROR blanks the error text. The catch blocks set ERROR first and the
     * message afterwards, so that message survives.
     */
    public void setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
        if (uploadState != UploadState.ERROR)
            setErrorFromServer("");
    }

    /*
    Stores the uuids as a comma separated string
     */
    public void setUuidList(ArrayList<String> uuidList) {
        // For example, [a, b] becomes "[a, b]" and then "a,b". An empty list gives "".
        this.uuid_list = uuidList.toString();
        this.uuid_list = this.uuid_list.replace("[", "");
        this.uuid_list = this.uuid_list.replace("]", "");
        this.uuid_list = this.uuid_list.replace(" ", "");
    }

    /*
    adds logs from the phone logs to the quizLog of the payload and stores the uuids which should
    be marked as sent in the phonelogs
     */
    public String addQuizLogs(String quizData) {
        // Each call replaces any existing quizLog entry in the payload wholesale and overwrites
        // old_uuids. A payload that is not a JSON object throws to the caller.
        List<PhoneLogEntry> phoneLogEntries = PhoneLogManager.getPendingEntries();
        ArrayList allLogs = new ArrayList<>();
        //old_uuids temporarily stores the list of phonelog uuids which were there while uploading it
        //to backend
        ArrayList<String> oldPhoneLogs = new ArrayList<>();
        for (PhoneLogEntry phoneLogEntry : phoneLogEntries) {
            oldPhoneLogs.add(phoneLogEntry.messageUuid);
            allLogs.add(QuizLogger.fromEntry(phoneLogEntry).toJson());
        }
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType();
        Map mainObject = new Gson().fromJson(quizData, type);
        mainObject.put("quizLog", allLogs);
        quizData = new Gson().toJson(mainObject);
        old_uuids = oldPhoneLogs;
        return quizData;
    }

    public void saveUuidsToLogs(ArrayList<String> oldUuids)
    {
        PhoneLogManager.markAsSent(oldUuids);
    }

    /**
     * Uses one of two sources. If the answer cache key exists, it rebuilds the payload from the
     * saved question modules, with answers restored from cached QuizItem snapshots, plus the saved
     * quiz log and a fresh submissionTime. Otherwise it copies the payload and uuid list from the
     * stored record with the same quizUuid. It returns "" for an empty or null quizUuid or on any
     * exception.
     */
    public String getPayload() {
        String payload = "";
        try {
            if(quizUuid != null && quizUuid.length() > 0) {
                if (PrefUtils.hasKey(studentUserId + quizUuid)) {
                    Map<String, Object> confMap = new HashMap<>();
                    ArrayList<QuestionModule> questionModand = PrefUtils.getQuizLogs(studentUserId + quizUuid + "M");
                    HashMap hashMap = PrefUtils.getCacheMap(studentUserId + quizUuid);

                    // With no saved modules, the quizData key is left out entirely.
                    if (questionModand.size() != 0) {
                        ArrayList quizData = new ArrayList<>();
                        for (QuestionModule questionModule : questionModand) {

                            for (Question question : questionModule.questions) {
                                // Only questions with a cached snapshot get their answer restored.
                                // The others are sent as they were stored.
                                if (hashMap.containsKey(question.id)) {
                                    question.restoreSnapshot((QuizItem) hashMap.get(question.id));
                                }
                            }
                            quizData.addAll(questionModule.questions);
                        }
                        confMap.put("quizData", quizData);
                    }
                    String quizLogs = PrefUtils.getString2(studentUserId + quizUuid + "log", null);
                    java.lang.reflect.Type typeToken = new com.google.gson.reflect.TypeToken<ArrayList<Object>>() {
                    }.getType();
                    confMap.put("quizLog", new Gson().fromJson(quizLogs, typeToken));
                    confMap.put("submissionTime", getCurrentSubmissionTime());
                    // QuizSubmitter's Gson serializes the result, so the rebuilt payload takes the
                    // submitter's serialization settings.
                    Gson withGson = QuizSubmitter.createGson();
                    payload = withGson.toJson(confMap);
                } else {
                    String payloadInNew = "";
                    List<FailedUpload> failedUploads = PrefUtils.getFailedUploads();
                    for (FailedUpload failedUpload : failedUploads) {
                        if(failedUpload.getQuizUuid() != null)
                        {
                            // The loop does not break, so if several stored records share the
                            // uuid, the last one wins.
                            if (failedUpload.getQuizUuid().equals(getQuizUuid())) {
                                payloadInNew = failedUpload.getDataTobeSent();
                                this.setUuidList(failedUpload.getUuidList());
                            }
                        }
                    }
                    payload = payloadInNew;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(FailedUpload.class.getName(),"This is unexpected" + e.getMessage());
            e.printStackTrace();
        }
        Log.i("FailedUpload", "payload " + payload);
        return payload;
    }

    public String getCsvLogsFilename() {
        return csv_logs_filename;
    }

    /**
     * Uses the same pattern and zone as addSecondsSinceMark and getSubmissionTimeText, so the
     * values it writes parse back correctly.
     */
    public String getCurrentSubmissionTime() {
        SimpleDateFormat indFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        indFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return indFormat.format(Calendar.getInstance().getTime());
    }

    public String getDataTobeSent() {
        return dataTobeSent;
    }

    public String getErrorFromServer() {
        return error_from_server == null ? "" : error_from_server;
    }

    public String getUploadTryTimePrettyString() {
        return uploadTryTimePrettyString == null ? "" : uploadTryTimePrettyString;
    }

    /**
     * Parses the stored time and shows it in the device's default format and zone, falling back to
     * the current time if parsing fails. getSubmissionTime may add submissionTime to the payload
     * as a side effect.
     */
    public String getSubmissionTimeText() {
        String submissionTimeText;
        try {
            SimpleDateFormat indFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            indFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date submissionTimeGot = indFormat.parse(getSubmissionTime());
            submissionTimeText = "Submission Time : " + DateFormat.getDateTimeInstance().format(submissionTimeGot);
        }catch (Exception e)
        {
            submissionTimeText = "Submission Time : " + DateFormat.getDateTimeInstance().format(new Date());
        }
        return submissionTimeText;
    }

    public String getQuizUuid() {
        return quizUuid;
    }

    public String getQuizIdText() {
        return "QUIZ ID : " + getQuizUuid();
    }

    /**
     * Once uploaded it shows the time of this call, not a stored one. Otherwise it shows the last
     * attempt time.
     */
    public String getUploadTimeText()
    {
        if(uploadTryTimePrettyString == null)
            return "";
        if(isUploaded())
            return "Upload Time : " + DateFormat.getDateTimeInstance().format(new Date());
        else
            return "Upload fail time : " + uploadTryTimePrettyString;
    }

    public String getStudentNameText() {
        return "Student Name : "+studentName;
    }

    /**
     * If the payload lacks submissionTime, this writes the current time into it, so the first read
     * fixes the time later uploads send. A null payload just gets the current time back.
     */
    public String getSubmissionTime()
    {
        String submissionTime = getCurrentSubmissionTime();
        if(dataTobeSent != null)
        {
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType();
            Map mainObject = new Gson().fromJson(dataTobeSent, type);
            if(mainObject.containsKey("submissionTime"))
            {
                submissionTime = (String) mainObject.get("submissionTime");
            }
            else
            {
                mainObject.put("submissionTime", submissionTime);
                dataTobeSent = new Gson().toJson(mainObject);
            }
        }
        return submissionTime;
    }

    public UploadState getUploadState() {
        return uploadState == null ? UploadState.IDLE : uploadState;
    }

    public ArrayList<String> getUuidList() {
        // Splits on commas, so "a,b" gives [a, b], while an empty uuid_list gives a single empty
        // string.
        List<String> myList = new ArrayList<String>(Arrays.asList(uuid_list.split(",")));
        return new ArrayList<>(myList);
    }

    public String getUrl() {
        return url;
    }

    public boolean isError() {
        return getUploadState().equals(UploadState.ERROR);
    }

    public boolean isIdle() {
        return getUploadState().equals(UploadState.IDLE);
    }

    /**
     * Both a success and an error count as finished, while IDLE and UPLOADING do not.
     */
    public boolean isFinished() {
        return getUploadState().equals(UploadState.UPLOADED) || getUploadState().equals(UploadState.ERROR);
    }

    /**
     * getPayload runs before clearQuizPrefs, because it needs the answer prefs that clearQuizPrefs
     * then erases. The URL puts the .info file's "keystate" value into quiz/%s/submit/, so "abc"
     * gives the API URL plus "quiz/abc/submit/". An exception is only logged, leaving any later
     * fields unset.
     */
    public FailedUpload(OfflineQuizItem quizSubmissionJob) {
        try {
            studentName = quizSubmissionJob.getUser().getUserName();
            studentUserId = quizSubmissionJob.getUser().getUserId();
            quizUuid = quizSubmissionJob.getId();
            dataTobeSent = getPayload();
            loginToken = quizSubmissionJob.getLoginToken();

            String infoPath = QuizZipSyncIntentService.getExtractedQuizDir(quizSubmissionJob.getUser()).getAbsolutePath() + "/" + quizUuid + ".info";
            String infoJson = FileUtils.readFile(infoPath);
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> infoJsonObject = new Gson().fromJson(infoJson, type);
            url = AppConstants.getApiUrl() + "quiz/%s/submit/";
            url = String.format(Locale.ENGLISH, url, infoJsonObject.get("keystate"));


            uploadState = UploadState.IDLE;
            uploadTryTimePrettyString = DateFormat.getDateTimeInstance().format(new Date());
            csv_logs_filename = studentName + "_" + studentUserId + "_" + quizUuid + "_logs.csv";
            clearQuizPrefs();
        } catch (Exception e) {
            Log.e("FailedUpload", "Falied to init Pending upload " + e.getMessage());
        }
    }
}
