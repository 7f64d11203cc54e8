/*
 * Counts down before a retry. On each tick it shows the remaining whole seconds on the loading
 * screen; when time runs out, it restarts the same failed upload through the callback's submitter.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;

class RetryCountdownTimer extends CountDownTimer{
    final SubmitCallback callback;
    RetryCountdownTimer(SubmitCallback callback, long retryMillis, long countInterval) {
        super(retryMillis, countInterval);
        this.callback=callback;
    }

    @Override
    public void onFinish() {
        QuizLoadingScreen.getInstance().setCountdownText("Submitting your answers");
        callback.submitter.retryFailedUpload(callback.upload);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // With 12 345 ms left, the text reads "Retrying in 12 sec".
        String timerside="<font color=#0017A8>Retrying in "+millisUntilFinished/1000+" sec</font>";
        Spanned formattedText = Html.fromHtml(timerside);
        QuizLoadingScreen.getInstance().setCountdownHtml(formattedText);
    }
}
