package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.calculator.CalculatorScreen;
import com.lorretix.cse.arkenstone.safe_beta.camera.CameraController;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Hosts a running quiz: the loading screen, the question pager with its tabs, the bottom bar, the
 * floating menu, the calculator and the camera. Started with the extras "quizKey" (quiz id) and
 * "quizSubmissionKey" (the key used in the submit URL).
 */
public class QuizActivity extends AppCompatActivity implements QuestionListFragment.OnQuestionSelectedListener,
        ChatApplicationFragment.ChatInteractionListener {

    /**
     * The same controller under both names its callers use.
     */
    public QuizController controller, quizController;
    /**
     * Set while one of the quiz's own dialogs has the window focus, so that focus loss is not
     * reported to the monitor.
     */
    public boolean revisitDialogShowing, dialogShowing, confirmDialogShowing, userInteracting;
    QuizPagerAdapter pagerAdapter;
    /**
     * Last value broadcast by the countdown service in ms; -1 for a quiz with no end time.
     */
    long timerMillis = -1;
    boolean submitting = false, attendanceShown = false;

    Messenger monitorMessenger = null;
    boolean monitorBound = false;
    Message pendingMessage = null;
    private final ServiceConnection monitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Message 1 resets the monitor's counters for this quiz, then a held message follows.
            monitorMessenger = new Messenger(service);
            try {
                monitorMessenger.send(Message.obtain(null, 1));
                if (pendingMessage != null) {
                    monitorMessenger.send(pendingMessage);
                    pendingMessage = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            monitorMessenger = null;
        }
    };

    /**
     * Reads "countdown" from the countdown service; it is a long, or the int -1 for a quiz with
     * no end time. Reaching 0 after the timer ran submits the quiz.
     */
    private final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long countdown = ((Number) intent.getExtras().get("countdown")).longValue();
            boolean expired = countdown == 0 && timerMillis > 0;
            timerMillis = countdown;
            updateTimerDisplay();
            if (expired && !submitting) {
                QuizSubmitter.instance.submit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // The monitor's notification reopens this screen without extras; the current quiz is kept.
        String quizKey = getIntent().getStringExtra("quizKey");
        if (quizKey == null)
            quizKey = QuizState.getQuizId();
        QuizState.setQuizActivity(this);
        QuizState.setQuizId(quizKey);
        // The offline start sets the item itself; other starts get the item of this quiz id.
        if (QuizState.getOfflineQuiz() == null || !quizKey.equals(QuizState.getOfflineQuiz().getId()))
            QuizState.setOfflineQuiz(new OfflineQuizItem(quizKey));
        OfflineQuizItem offlineQuiz = QuizState.getOfflineQuiz();
        if (offlineQuiz.getLoginToken() == null)
            offlineQuiz.setLoginToken(PrefsManager.getStoredToken());
        String submissionKey = getIntent().getStringExtra("quizSubmissionKey");
        QuizState.setQuizTitle(submissionKey != null ? submissionKey : offlineQuiz.getKeystate());
        QuizState.setUserId(PrefsManager.getSessionKey());

        QuizLoadingScreen.init(this);
        QuizNavigationListener.instance.setupNavigation(this);
        QuizFloatingMenu.INSTANCE.setupMenu(this);
        CameraController.setUpCamera(this);
        QuizSocketClient.connect(quizKey, QuizState.getOfflineQuizName());
        QuizSocketClient.getInstance().openSocket();
        registerReceiver(countdownReceiver, new IntentFilter("com.lorretix.cse.arkenstone.quiz_countdown_br"));

        startService(new Intent(this, QuizMonitorService.class));
        bindService(new Intent(this, QuizMonitorService.class), monitorConnection, Context.BIND_AUTO_CREATE);
        monitorBound = true;

        // The question views take their WebViews from this cache.
        PrefsManager.setLoader(new WebViewCache(this));
        QuizController.init(this, quizKey);
        controller = quizController = QuizController.getInstance();
        // The offline duration is in seconds; -1 means none.
        long duration = offlineQuiz.getDuration();
        // A quiz that the offline start opened comes from its unzipped files, beside its attachments;
        // any other start (or a quiz not unzipped) fetches it from the server.
        String json = null;
        if (QuizState.isOfflineQuizLoaded()) {
            try {
                json = FileUtils.readFile(offlineQuiz.getDirectory() + "/" + offlineQuiz.getId() + "/quizInstances/quiz.json");
            } catch (IOException ignored) {
            }
        }
        controller.fetchQuiz(json, duration == -1 ? -1 : duration * 1000);
    }

    private void sendToMonitor(int what) {
        if (!monitorBound)
            return;
        if (monitorMessenger == null) {
            pendingMessage = Message.obtain(null, what);
            return;
        }
        try {
            monitorMessenger.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            Logger.logException(Logger.getCallerLocation(), e);
        }
    }

    /**
     * Sends message 2 (clear all) and stops the monitor, so leaving or submitting is not reported
     * as a focus loss.
     */
    void stopMonitor() {
        if (monitorBound) {
            sendToMonitor(2);
            unbindService(monitorConnection);
            monitorBound = false;
            stopService(new Intent(this, QuizMonitorService.class));
        }
    }

    boolean isModalShowing() {
        return revisitDialogShowing || dialogShowing || confirmDialogShowing || userInteracting;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turning the screen off is not reported.
        if (AppUtils.isScreenOn2() && !isModalShowing())
            sendToMonitor(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendToMonitor(4);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            sendToMonitor(4);
        else if (AppUtils.isScreenOn2() && !isModalShowing())
            sendToMonitor(3);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(countdownReceiver);
        stopMonitor();
        stopService(new Intent(this, QuizCountdownService.class));
        if (QuizState.getQuizActivity() == this)
            QuizState.setQuizActivity(null);
        super.onDestroy();
    }

    /**
     * Back closes the calculator, the camera or an open list/chat; otherwise it is swallowed so
     * the quiz cannot be left this way.
     */
    @Override
    public void onBackPressed() {
        if (CalculatorScreen.INSTANCE.isCalculatorVisible())
            CalculatorScreen.INSTANCE.showQuiz();
        else if (CameraController.isCameraOpen())
            CameraController.closeCamera();
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            super.onBackPressed();
    }

    /**
     * android:onClick of the calculator keys.
     */
    public void onButtonClick(View view) {
        CalculatorScreen.INSTANCE.onButtonClick(view);
    }

    @Override
    public void onQuestionSelected(int position) {
        getSupportFragmentManager().popBackStack();
        controller.setCurrentPage(position);
        QuizLogger.log(new QuizLogger.LogEntry("Qz=" + QuizState.getQuizId(), QuizLogger.LogEntry.Severity.INFO,
                QuizLogger.LogEntry.EventType.FROMNAV));
    }

    /**
     * Called once the pager is built: shows the questions and starts the periodic autosave.
     */
    public void showQuizUi() {
        QuizLoadingScreen.getInstance().showQuizUi();
        QuizSubmitter.instance.scheduleSubmitOnUi();
    }

    public void setPagerAdapter(QuizPagerAdapter adapter) {
        pagerAdapter = adapter;
    }

    /**
     * Sets the remaining time of the countdown, e.g. a question's time limit.
     */
    public void setTimerMillis(int millis) {
        controller.sendTimeLimit(millis / 1000);
    }

    /**
     * Shows the remaining time as HH:MM:SS on the bottom bar; nothing for a quiz with no end time.
     */
    public void updateTimerDisplay() {
        if (timerMillis < 0)
            return;
        long seconds = timerMillis / 1000;
        QuizNavigationListener.instance.updateTimerText(String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60), seconds);
    }

    public void onSubmitStarted() {
        submitting = true;
        stopMonitor();
    }

    /**
     * The failed upload is stored, so the status screen offers to submit it again.
     */
    public void showSubmitError(String message) {
        showSubmissionStatus(0, message);
    }

    public void finishQuiz() {
        showSubmissionStatus(1, "Responses saved");
    }

    /**
     * Writes what QuizStatusActivity reads (status 1 = submitted) and closes the quiz.
     */
    void showSubmissionStatus(int status, String message) {
        AppPrefs.putString("last_submitted_quiz", QuizState.getQuizId());
        AppPrefs.putString("last_submitted_user", PrefsManager.getCachedUsername());
        AppPrefs.putInt("quiz_submission_status", status);
        AppPrefs.putString("server_submission_message", message);
        QuizStatusActivity.start(this);
        finish();
    }

    public void refreshAttendance() {
        if (attendanceShown)
            return;
        attendanceShown = true;
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.quiz_activity), "Attendance marked", Snackbar.LENGTH_SHORT).show());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quiz, menu);
        return true;
    }

    /**
     * "Submit" on the action bar finishes the quiz: the answers go to the server.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_submit_quiz && !submitting) {
            QuizSubmitter.instance.submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "Exit quiz" on the monitor's red screen: leaves without submitting.
     */
    public void exitQuiz() {
        stopMonitor();
        finish();
    }
}
