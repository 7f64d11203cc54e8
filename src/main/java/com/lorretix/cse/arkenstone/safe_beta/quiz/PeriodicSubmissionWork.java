/*
 * Sends the current answers JSON to the quiz's partial-submission endpoint as a one-time
 * WorkManager job that needs a network connection. schedule stores the JSON in the job's input
 * data and enqueues it as unique work. doWork posts it only while a quiz activity is still
 * registered in QuizState, and logs the outcome through QuizLogger. After a 200 it hands the JSON
 * to QuizSubmitter and calls scheduleSubmitOnUi.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import okhttp3.Response;

import java.util.Locale;

public class PeriodicSubmissionWork extends Worker {
    public static Constraints constraints =
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

    public PeriodicSubmissionWork(Context context, WorkerParameters params) {
        super(context, params);
        QuizStateMachine.logDebug("Added periodic submission job");
    }

    public static void schedule(Context context, String questionsJson) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("questions", questionsJson);

        OneTimeWorkRequest uploadWork =
                new OneTimeWorkRequest.Builder(PeriodicSubmissionWork.class)
                        .addTag(PeriodicSubmissionWork.class.getSimpleName())
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints).build();

        // KEEP means that while a job under this name is still pending or running, later calls are
        // dropped, so the JSON from the earlier call is the one sent.
        WorkManager.getInstance(context).beginUniqueWork(PeriodicSubmissionWork.class.getSimpleName(), ExistingWorkPolicy.KEEP, uploadWork).enqueue();
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.e("Hello", "periodic submission in progress");

        return sendPartialSubmission();
    }

    public ListenableWorker.Result sendPartialSubmission() {
        Logger.logDebug(Logger.getCallerLocation(), "Sending periodic submission");
        String questionsJson = getInputData().getString("questions");

        // Compulsory check.
        if (QuizState.getQuizActivity() == null) {
            // A null activity is treated as the quiz having ended. Success is returned so the job
            // finishes rather than being retried.
            Logger.logDebug(Logger.getCallerLocation(), "Looks like quiz is ended. Cancelling periodic submission");
            return ListenableWorker.Result.success();
        }

        String csParseUrl = AppConstants.getApiUrl() + "quiz/%s/partial_submission/";
        // The quiz title fills the %s; for example, a title of midterm gives a URL ending in
        // quiz/midterm/partial_submission/.
        String builtURL = String.format(Locale.ENGLISH, csParseUrl, QuizState.getQuizTitle());

        Response response = HttpClient.postAuthenticated(builtURL, questionsJson, new TimeTracker());
        if (response != null && response.code() == 200) {
            QuizLogger.log(new QuizLogger.LogEntry("stat=0", QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.PARSUB));
            response.close();
            // The posted JSON is stored in the submitter's errorMessage field before
            // scheduleSubmitOnUi runs, so it is already in place when that call happens.
            QuizSubmitter.instance.errorMessage = questionsJson;
            QuizSubmitter.instance.scheduleSubmitOnUi();
            Logger.logDebug(Logger.getCallerLocation(), "Periodic submission successful");
            return ListenableWorker.Result.success();
        } else {
            QuizLogger.log(new QuizLogger.LogEntry("stat=1", QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.PARSUB));
            if (response != null) {
                response.close();
            }
            // A failed or missing response also returns success, so every path ends the job
            // without a WorkManager retry. The outcome is recorded only as stat=1 in the quiz log.
            return ListenableWorker.Result.success();
        }
    }
}
