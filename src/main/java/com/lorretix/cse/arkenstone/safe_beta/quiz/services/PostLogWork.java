package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;
import androidx.work.e_2;
import androidx.work.f_2;
import androidx.work.n;
import androidx.work.o;
import androidx.work.w;

import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;

import d.f.c.y.h_2;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Sends one log payload over the quiz socket, queued through WorkManager as unique work with a
 * network-connected constraint.
 */
public class PostLogWork extends Worker {

    // Latest payload built by enqueueLog; the worker sends this one
    private static String pendingPayload;
    public static c_2 networkConstraints = new c_2.a()
                                                        .b(n.CONNECTED)
                                                        .a();

    public PostLogWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueLog(Context context, String payload) {

        e_2.a builder = new e_2.a();
        // The payload is also put into the work input data under "dataTobeSent", but r() sends the
        // static field instead.
        pendingPayload = buildPayload(payload);
        builder.e("dataTobeSent", pendingPayload);

        // Failed attempts retry with exponential backoff starting at 100 ms, and only once the
        // network is connected.
        o request = new o.a(PostLogWork.class)
                                    .a(PostLogWork.class.getSimpleName())
                                    .e(androidx.work.a.EXPONENTIAL, 100, TimeUnit.MILLISECONDS)
                                    .g(builder.a())
                                    .f(networkConstraints)
                                    .b();


        // With KEEP, a new request is dropped while earlier unique work is pending, but
        // pendingPayload has already been overwritten.
        w.g(context)
                .a(PostLogWork.class.getSimpleName(), f_2.KEEP ,request)
                .a();
    }

    /**
     * Keeps only "url" and "data" from the input and adds seconds_since_mark, computed from
     * data.timestamp read as India time. For example, a mark 90 seconds ago gives "90". If
     * anything fails, the original payload is returned unchanged.
     */
    private static String buildPayload(String payload) {
        try
        {
            Type type = new d.f.c.z.a<Map<String, Object>>() {}.e();
            Map<String, Object> jsonMap = new d.f.c.f_2().l(payload, type);
            h_2 data = (h_2) jsonMap.get("data");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("url", jsonMap.get("url"));
            String timestamp = (String) data.get("timestamp");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date current = Calendar.getInstance().getTime();
            Date marked = simpleDateFormat.parse(timestamp);
            // Future timestamps are clamped to 0, so the value is never negative.
            long diffInSeconds = (current.getTime() - marked.getTime()) / 1000;

            data.put("seconds_since_mark",
                    Long.toString((diffInSeconds < 0 ? 0 : diffInSeconds)));

            tempMap.put("data", data);
            payload = new d.f.c.f_2().t(tempMap);
        }
        catch (Exception e)
        {
            Log.e("QuizSubmissionJob", "Exception while seconds since marks " + e.getMessage());
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public ListenableWorker.a r() {

        QuizSocketClient safeWebSocket = QuizSocketClient.getInstance();

        // A missing socket is treated as success, so the work ends without retrying and the
        // payload is not sent.
        if(safeWebSocket == null) {
            Logger.logError(Logger.getCallerLocation(), "QuizLogging safeWebSocket is null");
            return ListenableWorker.a.c();
        }

        if (!safeWebSocket.sendMessage(pendingPayload)) {
            Logger.logError(Logger.getCallerLocation(), "QuizLogging pushToServer failed");
            // A failed send asks WorkManager to retry with the backoff set in enqueueLog.
            return ListenableWorker.a.b();
        }

        return ListenableWorker.a.c();
    }
}
