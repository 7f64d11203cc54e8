/*
 * Drives the loading view shown before a quiz: an accumulating debug log, a countdown to the start
 * time, and the switch between the loading view and the quiz UI of a QuizActivity. init must run
 * first, because it creates the single instance, stores the activity in a static field and binds
 * the views that every other method uses. View updates are either posted to a view or run through
 * runOnUiThread, so callers on other threads do not touch views directly. When the countdown ends,
 * QuizController is asked to clear the clipboard and start the quiz.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.os.CountDownTimer;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.Locale;

public class QuizLoadingScreen {

    private static QuizLoadingScreen instance;
    private static QuizActivity quizActivity;
    private ProgressBar progressBar;
    private TextView debugInfo;
    private ScrollView debugInfoScroll;
    private TextView loadingCountdown;
    private CountDownTimer countDownTimer;
    /**
     * Appended under the instance lock, and volatile so the runnable posted to the UI thread sees
     * the newest text. Each append rebuilds the whole string.
     */
    private volatile String debugLog = "";

    public static void init(QuizActivity _quizActivity){
        instance = new QuizLoadingScreen();
        quizActivity=_quizActivity;
        instance.bindViews();
    }

    public static QuizLoadingScreen getInstance()
    {
        return instance;
    }

    public void appendDebugLog(final String msg)
    {
        Logger.logDebug("Loading Screen",msg);
        synchronized (this) {
            this.debugLog+="\n"+msg;
        }
        // The runnable reads debugLog when it runs, not when it is posted, so several quick
        // appends can each show the same latest text.
        this.debugInfoScroll.post(new Runnable() {
            @Override
            public void run() {
                debugInfo.setText(debugLog);
                debugInfoScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void startCountdown(final long millisInFuture) {
        // A negative delay shows "Starting Quiz" and returns. No timer is created, and
        // clearClipboardAndStart is not called from here.
        if(millisInFuture<0){
            setCountdownText("Starting Quiz");
            return;
        }
        // The timer is built on the UI thread, so that thread's Looper delivers onTick and
        // onFinish.
        quizActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownTimer  = new CountDownTimer(millisInFuture, 1000) {

                    public void onFinish() {
                        setCountdownText("Starting Quiz");
                        QuizController.getInstance().clearClipboardAndStart();
                    }

                    public void onTick(long millisUntilFinished) {
                        // For example, 3,725,000 ms left is 3725 s: 3725 % 60 = 5 seconds, (3725 /
                        // 60) % 60 = 2 minutes and 3725 / 3600 = 1 hour, which shows as 01:02:05.
                        // Hours are not wrapped.
                        int totalSecs = (int) (millisUntilFinished / 1000);
                        int seconds = totalSecs % 60;
                        int minutes = (totalSecs / 60) % 60;
                        int hours = (totalSecs / 3600);
                        String time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
                        setCountdownText(time);
                    }
                };
                countDownTimer.start();
            }
        });
    }

    /**
     * Does nothing if no timer was created. A cancelled CountDownTimer does not call onFinish, so
     * the quiz start in onFinish is skipped.
     */
    public void stopCountdown() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * The reverse of showLoadingScreen: it hides the loading view and shows the quiz UI and the
     * bottom navigation together.
     */
    public void showQuizUi() {
        quizActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                quizActivity.findViewById(R.id.loading_screen).setVisibility(View.GONE);
                quizActivity.findViewById(R.id.quiz_ui).setVisibility(View.VISIBLE);
                quizActivity.findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from init. The activity's content view must already contain these ids, because the
     * later post calls use the fields without null checks.
     */
    public void bindViews() {
        progressBar = quizActivity.findViewById(R.id.quiz_activity_progress);
        debugInfo = quizActivity.findViewById(R.id.quiz_activity_debug_info);
        debugInfoScroll = quizActivity.findViewById(R.id.quiz_activity_debug_info_scroll);
        loadingCountdown = quizActivity.findViewById(R.id.quiz_activity_loading_countdown);
    }

    /**
     * Takes already formatted text, such as parsed HTML, in place of the plain string taken by
     * setCountdownText.
     */
    public void setCountdownHtml(final Spanned text) {
        loadingCountdown.post(new Runnable() {
            @Override
            public void run() {
                loadingCountdown.setText(text);
            }
        });
    }

    public void setCountdownText(final String text) {
        loadingCountdown.post(new Runnable() {
            @Override
            public void run() {
                loadingCountdown.setText(text);
            }
        });
    }

    /**
     * Also collapses the floating menu, which is possible here because closeMenu tolerates a menu
     * that was never set up.
     */
    public void showLoadingScreen(){
        quizActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                quizActivity.findViewById(R.id.loading_screen).setVisibility(View.VISIBLE);
                quizActivity.findViewById(R.id.quiz_ui).setVisibility(View.GONE);
                quizActivity.findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
                QuizFloatingMenu.INSTANCE.closeMenu();
            }
        });
    }
}
