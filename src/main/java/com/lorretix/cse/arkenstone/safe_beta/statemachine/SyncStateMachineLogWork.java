package com.lorretix.cse.arkenstone.safe_beta.statemachine;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the copied quiz state-machine log to the server when a network is available, retrying
 * with backoff.
 */
public class SyncStateMachineLogWork extends Worker {

    public static Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    private final String logWriteUrl = AppConstants.getApiUrl() + "log/write/";

    private static CharSequence lastRunTime;
    public SyncStateMachineLogWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Records the time of the latest worker creation for debug logs only.
        lastRunTime =  DateFormat.format("hh:mm:ss", new Date().getTime());
    }

    public static void enqueue(Context context) {
        Log.d("syncStateMachineLogJobs", "in On added " + lastRunTime);
        File logCopyFile = QuizStateMachine.getLogCopyFile();

        // The live log is copied and cleared only when no copy exists, so a copy still waiting to
        // upload is never overwritten.
        if (!logCopyFile.exists()) {
            try {
                QuizStateMachine.copyAndClearFile(QuizStateMachine.getLogFile(), logCopyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncStateMachineLogWork.class)
                .addTag(SyncStateMachineLogWork.class.getSimpleName())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();

        // KEEP means an already queued upload is kept and this request is dropped.
        WorkManager.getInstance(context)
                .beginUniqueWork(SyncStateMachineLogWork.class.getSimpleName(), ExistingWorkPolicy.KEEP, workRequest)
                .enqueue();
    }


    private ListenableWorker.Result uploadFile(File logCopyFile) {
        String data = QuizStateMachine.readFile(logCopyFile);
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(logWriteUrl)
                .post(RequestBody.create(JSON, data))
                .build();

        Response response = null;
        try {
            response = HttpClient.getDefaultClient().newCall(request).execute();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed call leaves no response; treat it like an error code and retry
        if (response == null || response.code() != 200) {
            Log.d("syncStateMachineLogJobs", "retrying");
            return ListenableWorker.Result.retry();
        } else {
            logCopyFile.delete();
            return ListenableWorker.Result.success();
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        return uploadLogs();
    }

    public ListenableWorker.Result uploadLogs(){
            Log.d("syncStateMachineLogJobs", "in On Run making the network call" + lastRunTime);
            return uploadFile(QuizStateMachine.getLogCopyFile());
    }


}
