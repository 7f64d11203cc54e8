/*
 * Drives the final quiz submission, and the partial submissions made during a quiz, through one
 * shared instance. submit() updates the loading screen and disconnects the quiz socket.
 * createFailedUpload then builds a QuizSubmissionJob, stores it as a failed upload and exports the
 * phone logs; once the export finishes, it saves the upload and starts it with a SubmitCallback.
 * Retries come back through retryFailedUpload and are bounded by retriesLeft, which submit()
 * resets. Partial submissions wait the configured interval, then hand the question JSON to
 * PeriodicSubmissionWork.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuizSubmitter {

    public static final QuizSubmitter instance = new QuizSubmitter();
    private boolean isSubmitting = false, isRetrying = false;
    String errorMessage = "";

    /**
     * Shared across all uploads and reset each time a quiz is submitted, so every quiz starts with
     * the full count.
     */
    int retriesLeft = 2;

    private QuizSubmitter() { }

    public static Gson createGson() {
        // Question fields without @Expose are left out of every submission JSON, and null values
        // are written rather than dropped.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
    }

    private void sendWithCurrentContext() {
        schedulePeriodicSubmit(QuizState.getQuizActivity());
    }

    /**
     * Nothing is scheduled for an offline quiz. The delay is the partial-submission interval in
     * seconds, so 60 gives 60 000 ms. new Handler() needs a looper on the calling thread, which is
     * why scheduleSubmitOnUi posts this call to the UI thread.
     */
    private void scheduleSubmit() {
        if(QuizState.getOfflineQuiz().isOffline()) {
            return;
        }

        new Handler().postDelayed(
                () -> sendWithCurrentContext(),
                QuizState.getOfflineQuiz().getPartialSubmissionInterval()* 1000L);
    }

    public String buildSubmissionJson(ArrayList<Question> quesList) {
        Map<String, Object> submitObject = new HashMap<>();
        submitObject.put("quizData", quesList);

        return createGson().toJson(submitObject);
    }

    /**
     * Flattens the questions of every module in order; returns an empty list when no modules are
     * set.
     */
    ArrayList<Question> collectQuizQuestions() {
        ArrayList<Question> questions = new ArrayList<>();
        if(QuizState.getQuestionModules() != null) {
            for(QuestionModule qm : QuizState.getQuestionModules())
                questions.addAll(qm.questions);
        }
        return questions;
    }


    public void scheduleSubmitOnUi() {
        QuizState.getQuizActivity().runOnUiThread(() -> scheduleSubmit());
    }

    public void retryFailedUpload(FailedUpload upload){
        upload.startUpload(new SubmitCallback(this, upload));
    }
    //create the failed upload, export the logs and then start the upload
    public void createFailedUpload(){

        // The job constructor snapshots the answers and the log at this moment, before any upload
        // starts.
        final FailedUpload upload=FailedUpload.addFailedUpload(new QuizSubmissionJob());
        PhoneLogManager.setCallback(new PhoneLogManager.ExportCallback() {
            @Override
            public void onExportFinished(boolean res, ArrayList<String> sentUuidList) {
                Log.i(">>>>>>>>>>>>>>","File created sucessfulyy"+ res);
                //the uuid is set here
                upload.setUuidList(sentUuidList);
                PrefUtils.updateFailedUpload(upload);
                // The upload starts only after the log export reports back, so its uuid list is
                // set and saved first.
                retryFailedUpload(upload);
            }
        });
       PhoneLogManager.exportLogs(upload.getCsvLogsFilename());
    }
    public void submit(){
        QuizStateMachine.startSyncWork();
        QuizStateMachine.logInfo("Submitting quiz");
        retriesLeft = 2;
        QuizLoadingScreen.getInstance().setCountdownText("Submitting your answers");
        QuizLoadingScreen.getInstance().showLoadingScreen();
        QuizSocketClient.disconnect();
        if (QuizState.getQuizActivity() != null) {
            QuizState.getQuizActivity().onSubmitStarted();
        }
        createFailedUpload();

    }

    public void schedulePeriodicSubmit(Context context) {
        ArrayList<Question> questions = collectQuizQuestions();
        String json = buildSubmissionJson(questions);
        PeriodicSubmissionWork.schedule(context, json);
    }
}
