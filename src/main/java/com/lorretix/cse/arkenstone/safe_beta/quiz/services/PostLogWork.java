/*
 * Queues quiz log messages for delivery over the quiz WebSocket through WorkManager. enqueueLog
 * first rewrites the JSON payload to keep only its url and data and to add the seconds that have
 * passed since data's timestamp. It then appends a one-time request, which waits for a connected
 * network, to a single named chain, so messages go out in order. doWork sends the text from its
 * input data; a failed send asks for a retry with exponential backoff, while a missing socket ends
 * the work as success and the message is dropped.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;

import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PostLogWork extends Worker {

    // Latest payload built by enqueueLog; the worker sends this one
    private static String pendingPayload;
    public static Constraints networkConstraints = new Constraints.Builder()
                                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                                        .build();

    public PostLogWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueLog(Context context, String payload) {

        Data.Builder builder = new Data.Builder();
        // The worker sends the payload from its input data under "dataTobeSent".
        pendingPayload = buildPayload(payload);
        builder.putString("dataTobeSent", pendingPayload);

        // The tag and the unique-work name are both the class's simple name. WorkManager raises a
        // backoff below its 10-second minimum up to that minimum, so the first retry waits at
        // least 10 seconds, not 100 ms. Under APPEND, a request inherits failure from earlier work
        // in the chain; doWork only returns success or retry, so its own runs never fail the
        // chain.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostLogWork.class)
                                    .addTag(PostLogWork.class.getSimpleName())
                                    .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 100, TimeUnit.MILLISECONDS)
                                    .setInputData(builder.build())
                                    .setConstraints(networkConstraints)
                                    .build();


        // With APPEND, a new request is queued to run after earlier unique work finishes;
        // pendingPayload holds only the latest payload.
        WorkManager.getInstance(context)
                .beginUniqueWork(PostLogWork.class.getSimpleName(), ExistingWorkPolicy.APPEND ,request)
                .enqueue();
    }

    /**
     * Returns a new JSON string holding only url and data, with data gaining seconds_since_mark;
     * every other top-level key is dropped. Any exception, such as invalid JSON, a missing data
     * object or an unparseable timestamp, returns the payload exactly as given.
     */
    private static String buildPayload(String payload) {
        try
        {
            Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> jsonMap = new com.google.gson.Gson().fromJson(payload, type);
            LinkedTreeMap data = (LinkedTreeMap) jsonMap.get("data");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("url", jsonMap.get("url"));
            String timestamp = (String) data.get("timestamp");
            // The timestamp is read as Asia/Kolkata local time to whole seconds; parse stops after
            // the seconds field, so any trailing text is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date current = Calendar.getInstance().getTime();
            Date marked = simpleDateFormat.parse(timestamp);
            // Milliseconds are divided down to whole seconds with truncation: a mark 90.7 s ago
            // gives 90, and a mark 5 s ahead gives -5, which is stored as "0".
            long diffInSeconds = (current.getTime() - marked.getTime()) / 1000;

            data.put("seconds_since_mark",
                    Long.toString((diffInSeconds < 0 ? 0 : diffInSeconds)));

            tempMap.put("data", data);
            payload = new com.google.gson.Gson().toJson(tempMap);
        }
        catch (Exception e)
        {
            Log.e("QuizSubmissionJob", "Exception while seconds since marks " + e.getMessage());
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Reads the payload from its own input data, not from pendingPayload, so each request sends
     * the text it was built with.
     */
    @Override
    public ListenableWorker.Result doWork() {

        QuizSocketClient safeWebSocket = QuizSocketClient.getInstance();

        if(safeWebSocket == null) {
            Logger.logError(Logger.getCallerLocation(), "QuizLogging safeWebSocket is null");
            return ListenableWorker.Result.success();
        }

        // A false return from sendMessage triggers a retry with the backoff set in enqueueLog, and
        // the retry re-sends the same input data.
        if (!safeWebSocket.sendMessage(getInputData().getString("dataTobeSent"))) {
            Logger.logError(Logger.getCallerLocation(), "QuizLogging pushToServer failed");
            return ListenableWorker.Result.retry();
        }

        return ListenableWorker.Result.success();
    }
}
