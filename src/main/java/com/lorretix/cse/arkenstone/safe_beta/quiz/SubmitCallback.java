/*
 * Handles the result of a failed-upload attempt. An error schedules a delayed retry while the
 * submitter's shared retriesLeft is above zero, and otherwise shows an error message; a success
 * closes the quiz only for the exact "Responses saved" reply.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import com.google.gson.Gson;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.UploadCallback;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Random;

class SubmitCallback extends UploadCallback {
    final FailedUpload upload;
    final QuizSubmitter submitter;

    SubmitCallback(QuizSubmitter submitter, FailedUpload upload) {
        this.submitter=submitter;
        this.upload=upload;
    }

    @Override
    public void onError(Exception e) {
        // retriesLeft is decremented after either branch: from 2, the first two errors each start
        // a timer (2→1, 1→0), and the third shows the error, leaving -1.
        if(submitter.retriesLeft>0){
            Random rand = new Random();
            // random wait in milliseconds before retrying
            int n = rand.nextInt(30000)+5;
            RetryCountdownTimer retryTimer=new RetryCountdownTimer(this,n,1000);
            retryTimer.start();
        }
        else{

            String errorMsg;
            try {
                Gson gson1 = new Gson();
                Type type1 = new MapTypeToken(this).getType();
                // Shows the server's "detail" if the message is JSON. A null message is
                // mapped to "Not connected to internet".
                Map<String, Object> errorMap1 = gson1.fromJson(e.getMessage(), type1);
                if(errorMap1 != null && errorMap1.containsKey("detail"))
                {
                    errorMsg = (String) errorMap1.get("detail");
                }else
                {
                    errorMsg = e.getMessage();
                    errorMsg =errorMsg == null ? "Not connected to internet" : errorMsg;
                }
            }catch(Exception ex)
            {
                // A message that is not JSON makes fromJson throw, which lands here with the same
                // fallback.
                errorMsg = e.getMessage();
                errorMsg =errorMsg == null ? "Not connected to internet" : errorMsg;
                ex.printStackTrace();
            }
            if (QuizState.getQuizActivity() != null) {
                QuizState.getQuizActivity().showSubmitError(errorMsg);
            }
        }
        submitter.retriesLeft-=1;
    }

    @Override
    public void onSuccess(String response) {
        // Any other reply, including null, is passed to showSubmitError as the message.
        if (QuizState.getQuizActivity() != null && response != null && response.equals("Responses saved")) {
            QuizState.getQuizActivity().finishQuiz();
        }else if (QuizState.getQuizActivity() != null) {
            QuizState.getQuizActivity().showSubmitError(response);
        }
    }
}
