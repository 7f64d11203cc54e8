/*
 * Shows one offline quiz's details and lets the quiz start only after a password check, which
 * succeeds when ZipArchiver accepts the password for the downloaded bundle. The password can be
 * typed, received as audio through AudioChannel (decoded and kept in preferences until used), or
 * scanned from a QR code and appended to it. A CountDownTimer counts down to the start time and
 * presses Start by itself when it reaches zero. refreshStartState blocks starting and downloads
 * again through DownloadQuizTask while the stored time-change marker differs from the quiz's, and
 * onResult retries a failed download every 5 seconds. The listener receives true when the quiz
 * should start and false on cancel or destroy.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.audio.AudioChannel;
import com.lorretix.cse.arkenstone.safe_beta.audio.AudioListener;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class QuizInfoFragment extends Fragment implements OfflineItemCallback, AudioListener {

    private OfflineQuizItem quizInfo;
    private String quizUuid;
    private String password;

    EditText passwordInput;
    Button startButton;
    Button resyncButton;
    CountDownTimer countDownTimer = null;
    TextView timeAlertView;
    /**
     * Shared by the Start button, the keyboard send action and the countdown's onFinish, so all
     * three run onStartClicked.
     */
    View.OnClickListener startClickListener;
    FrameLayout spinner;
    QuizInfoFragment.QuizInfoListener listener;

    /**
     * Count of failed password checks. It is restored from quizInfo in onViewCreated and onResult
     * and written back in onDestroy.
     */
    int wrongAttempts = 0;
    /**
     * True while the quiz's time-change marker is out of date or a download retry is pending.
     */
    boolean retrying = false;
    Handler handler;
    Button recordButton;
    AudioChannel recorder;
    boolean recording;
    /**
     * Last password decoded from audio, mirrored in preferences under LAST_RECVD_AUDIO_PWD.
     */
    private String receivedPassword;
    private QuizUser quizUser;
    /**
     * Set from the QR scan result; verifyPassword appends it to the typed password.
     */
    String qrPassword;
    /**
     * Same code as the literal 5515 passed to requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    final int MIC_PERMISSION_REQUEST = 5515;

    /**
     * Returns at once if the permission is already granted. Otherwise it asks, first through an
     * indefinite Snackbar whose Enable action asks when the system says a rationale is due; the
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestMicPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection), "Need Microphone Permission to enable Audio Password",
                    Snackbar.LENGTH_INDEFINITE).setAction("Enable", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5515);
                }
            }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5515);
        }
    }

    /**
     * Turns each 5-bit group into one character by adding 65, so values 0 to 25 map to A to Z. For
     * example "0000100010" splits into 00001 and 00010, giving 66 and 67, which is "BC". An empty
     * input returns an empty string, and a length that is not a multiple of 5 makes substring
     * throw.
     */
    private String decodeBits(String binRx) {
        String alphaRx = "";
        for (int i = 0; i < binRx.length(); i = i + 5) {
            int decAlpha = Integer.parseInt(binRx.substring(i, i + 5), 2)+65;

            alphaRx += (char)decAlpha;
        }
        return alphaRx;
    }

    private String loadLastPassword() {
        return PrefUtils.getString2("LAST_RECVD_AUDIO_PWD", "");
    }

    /**
     * Returns straight away when refreshStartState finds the time marker stale, because that call
     * has already started a new download.
     */
    private void onStartClicked(View view) {
        if(refreshStartState()) return;
        boolean startQuiz = false;
        long timeLeft = quizInfo.getRemainingTime();
        String password = passwordInput.getText().toString().trim();
        receivedPassword = loadLastPassword();
        // An empty input falls back to the audio password, which is cleared after one use so it is
        // not offered again.
        if (password.length() == 0 && receivedPassword.length() > 0) {
            password = receivedPassword;
            saveLastPassword("");
        }
        // Verification runs only when the remaining time is 0 or Long.MIN_VALUE and some password
        // exists. Otherwise nothing is checked and only the resync button is updated.
        if ((timeLeft == 0 || timeLeft == Long.MIN_VALUE) && password.length() > 0) {
            startButton.setText("START QUIZ");
            if (verifyPassword(quizInfo, password, qrPassword)) {
                quizInfo.setPassword(password);
                startQuiz = true;
            } else {
                wrongAttempts++;
                passwordInput.setError(getString(R.string.wrong_password_alert));
            }
        }
        if (startQuiz && listener != null) {
           listener.onStateChanged(true);
        }
        // Resync is shown from the fourth failed check onward: wrongAttempts 4 shows it and 3
        // hides it. A successful start leaves the button as it was.
        if (startQuiz == false) {
            // for resync button
            if (wrongAttempts > 3) {
                resyncButton.setVisibility(View.VISIBLE);
            } else {
                resyncButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Discards the downloaded files, reloads the item and downloads again; the result comes back
     * through onResult.
     */
    private void onResyncClicked(View view) {
        quizInfo.deleteFiles();
        quizInfo.loadInfo();
        fetchPassword();
    }

    /**
     * The keyboard's send action works like pressing Start. Any other action returns false and is
     * left to default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            startClickListener.onClick(startButton);
            handled = true;
        }
        return handled;
    }

    /**
     * Both factories store arguments that onCreate reads back. This one omits the password, so it
     * reads as null there.
     */
    public static QuizInfoFragment newInstance(String quizUuid, QuizUser quizUser) {
        QuizInfoFragment fragment = new QuizInfoFragment();
        Bundle args = new Bundle();
        args.putString("quiz_uuid", quizUuid);
        args.putParcelable("quiz_user", quizUser);
        fragment.setArguments(args);
        return fragment;
    }

    public static QuizInfoFragment newInstance(String quizUuid, QuizUser quizUser, String password) {
        QuizInfoFragment fragment = new QuizInfoFragment();
        Bundle args = new Bundle();
        args.putString("quiz_uuid", quizUuid);
        args.putString("password", password);
        args.putParcelable("quiz_user", quizUser);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveLastPassword(String lastPassword) {
        PrefUtils.saveString("LAST_RECVD_AUDIO_PWD", lastPassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quiz_info, container, false);
    }

    @Override
    public void onDestroy() {
        // Hands the failure count to quizInfo, from which onViewCreated and onResult read it back
        // through getRetries.
        quizInfo.setRetries(wrongAttempts);
        if (handler != null) {
            // Drops any pending 5-second retry so fetchPassword does not run after the fragment is
            // gone.
            handler.removeCallbacksAndMessages(null);
        }
        if(listener != null) {
            // Tells the listener the quiz is not starting, as the cancel button does.
            listener.onStateChanged(false);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // onResume rebuilds the timer through startCountdown, so cancelling it here only stops
        // ticks while paused.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5515: {
                // An empty grantResults array means the request was interrupted, and it is handled
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts recording as soon as the permission is granted.
                    toggleRecording();

                } else {
                    Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection),
                            "Mic Permission denied,Cannot start Audio Password Reception!",
                            Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // Rechecks the time marker and rebuilds the countdown each time the fragment resumes,
        // since onPause cancelled the old timer.
        refreshStartState();
        startCountdown();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Ends an active reception when the fragment stops and resets the button colour.
        if (recording) {
            recording = false;
            recordButton.setTextColor(Color.BLACK);
            recorder.stopReceiving();
        }
        super.onStop();
    }

    /**
     * Red text marks reception in progress; a second call stops it and restores black.
     */
    public void toggleRecording() {
        if (!recording) {
            recordButton.setTextColor(Color.RED);
            recording = true;
            recorder.start();
            return;
        }
        recording = false;
        recordButton.setTextColor(Color.BLACK);
        recorder.stopReceiving();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Bound to the thread running onViewCreated; used for the delayed download retry.
        handler = new Handler();
        recordButton = view.findViewById(R.id.RECV_BUTTON);
        receivedPassword = null;
        // This fragment is the AudioListener, so decoded payloads arrive in onPayloadReady.
        recorder = new AudioChannel(this, 30);

        String course;

        // The course is the part of the id before the first dot, so "CS101.quiz7" gives "CS101".
        // An id with no dot uses "-1".
        if (quizUuid.indexOf(".") == -1) {
            course = "-1";
        } else {
            course = quizUuid.substring(0, quizUuid.indexOf("."));
        }

        QuizStateMachine.setQuiz(course, quizUuid);
        recording = false;
        passwordInput = view.findViewById(R.id.et_quiz_key_input);
        if (quizInfo.isPasswordRequired()) {
            passwordInput.setHint("Password");
        }
        // Restores the failure count saved in onDestroy.
        wrongAttempts = (int) quizInfo.getRetries();
        TextView tv_name = (TextView) view.findViewById(R.id.tv_quiz_info_name);
        TextView tv_quiz_uuid = (TextView) view.findViewById(R.id.tv_quiz_info_quiz_uuid);
        TextView tv_quiz_start_time = (TextView) view.findViewById(R.id.tv_quiz_info_start_time);
        timeAlertView = (TextView) view.findViewById(R.id.tv_alert_message_time_changed);
        resyncButton = (Button) view.findViewById(R.id.resync_and_download);
        spinner = (FrameLayout) view.findViewById(R.id.spin_kit);

        tv_name.setText(quizInfo.getUser().getUserName());
        tv_quiz_uuid.setText(quizInfo.getId());

        // startTime is in seconds, hence the multiplication by 1000 for Date; Long.MIN_VALUE marks
        // a time that is not set.
        if (quizInfo.startTime != Long.MIN_VALUE) {
            tv_quiz_start_time.setText(new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).format(new Date(quizInfo.startTime * 1000L)));
        } else {
            tv_quiz_start_time.setText("Not set by Instructor");
        }
        startClickListener = this::onStartClicked;
        startButton = view.findViewById(R.id.btn_start_quiz);
        startButton.setOnClickListener(startClickListener);

        resyncButton.setOnClickListener(this::onResyncClicked);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the start time and appends a JSON entry to the audio_log preference list
                // before asking for the microphone. Any exception while building the entry is
                // ignored, so reception still goes ahead.
                QuizStateMachine.audioStartTime = System.nanoTime();
                JSONObject obj = new JSONObject();
                try{
                    JSONObject msg = new JSONObject();
                    msg.put("message","Start_audio_reception");
                    msg.put("type", "receiver");
                    msg.put("device_model",Build.MODEL);

                    obj.put("data", msg);
                    Date date = new Date();
                    Timestamp tstamp = new Timestamp(date.getTime());
                    obj.put("timestamp", tstamp);
                    obj.put("course", QuizStateMachine.course);
                    obj.put("quiz_uuid", QuizStateMachine.quizUuid);

                    String b = obj.toString();
                    PrefUtils.appendToList("audio_log",b);
                }
                catch (Exception j) {
                }

                QuizStateMachine.onAudioStart();

                //request mic permission
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    //trigger start
                    toggleRecording();
                } else {
                    requestMicPermission();
                }
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStateChanged(false);
                }
            }
        });

        Button qrPassword = view.findViewById(R.id.qr_password);
        qrPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println(quizInfo.getId());
                System.out.println(quizInfo.getDescription());
                System.out.println("------------------------Click detected----------------------------------------------");
                Intent i = new Intent(v.getContext(), ScanQRPasswordActivity.class);
                i.putExtra("quizid", quizInfo.getId());
                // onActivityResult matches request code 1 and stores the scanned password.
                startActivityForResult(i, 1);
            }
        });

        passwordInput.setOnEditorActionListener(this::onEditorAction);
        // A password passed in the arguments takes precedence over one already held by quizInfo.
        if (password != null && password.length() > 0) {
            passwordInput.setText(password);
            quizInfo.setPassword(password);
        } else if (quizInfo.getPassword() != null) {
            passwordInput.setText(quizInfo.getPassword());
        }
    }

    /**
     * Compares the app-wide time-change marker with the one saved for this quiz. A mismatch greys
     * out Start, shows the alert and downloads again through fetchPassword, and the method then
     * returns true so onStartClicked does nothing.
     */
    public boolean refreshStartState() {
        if (PrefUtils.getTimeChanged() != quizInfo.getTimeChangedEntry()) {
            retrying = true;
            timeAlertView.setVisibility(View.VISIBLE);
            startButton.setBackgroundColor(Color.GRAY);
            fetchPassword();
        } else {
            retrying = false;
            timeAlertView.setVisibility(View.GONE);
            startButton.setBackgroundColor(AppUtils.getColorFromRes(R.color.blue_matte));
        }
        return retrying;
    }

    /**
     * A QR password, when present, is appended, so typed "abc" and scanned "xyz" give "abcxyz".
     * The password counts as correct exactly when ZipArchiver returns without throwing, and either
     * way a QZPWD log entry records stat=0 or stat=1.
     */
    public boolean verifyPassword(OfflineQuizItem quizItem, String password, String qrpassword) {
        String bundlePath = quizItem.getZipPath();
        String outputDir = quizItem.getDirectory() + "/" + quizItem.getId();
        if (qrpassword != null){
            password += qrpassword;
        }
        try {
            ZipArchiver.addPasswordToZip(bundlePath, outputDir, password);
            QuizLogger.log(new QuizLogger.LogEntry("stat=0,message=password correct",
                    QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.QZPWD));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QuizLogger.log(new QuizLogger.LogEntry("stat=1,message=password incorrect",
                    QuizLogger.LogEntry.Severity.CRITICAL,
                    QuizLogger.LogEntry.EventType.QZPWD));

            return false;
        }
    }

    /**
     * On failure the download is retried every 5 seconds until it succeeds; any earlier pending
     * retry is cleared before the new one is posted.
     */
    @Override
    public void onResult(OfflineQuizItem result, boolean success, String message) {
        if (success) {
            retrying = false;
            // Reloads the item from the fresh download and takes its retry count, replacing the
            // one held in memory.
            quizInfo.loadInfo();
            wrongAttempts = (int) quizInfo.getRetries();
        } else {
            this.retrying = true;
            // fetchPassword removes this text again, so repeated failures do not pile it up.
            timeAlertView.append("Retrying in 5 seconds");
            // Retry after 5 seconds
            Runnable r = this::fetchPassword;
            // Clearing first keeps at most one retry pending, and isAdded prevents scheduling a
            // retry once the fragment is detached.
            handler.removeCallbacksAndMessages(null);
            if (isAdded())
                handler.postDelayed(r, 5000);
        }
        spinner.setVisibility(View.GONE);
        // Rebuilds the countdown from quizInfo's current remaining time after every result,
        // whether it succeeded or failed.
        startCountdown();
    }

    @Override
    public void onPayloadReady(String binRx) {

        // Keeps the decoded letters in preferences for onStartClicked and ends reception as soon
        // as one payload arrives.
        String alphaRx = decodeBits(binRx);
        saveLastPassword(alphaRx);
        receivedPassword = alphaRx;
        Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection), "Audio Password Acquired!\nNo need to enter password! " + loadLastPassword(), Snackbar.LENGTH_LONG).show();
        recordButton.setTextColor(Color.BLACK);
        recorder.stopReceiving();
        recording = false;
    }

    @Override
    public void onSendComplete() {

    }

    public void setListener(QuizInfoFragment.QuizInfoListener listener) {
        this.listener = listener;
    }

    public void triggerStart() {
        startClickListener.onClick(startButton);
    }

    /**
     * Does nothing when no start time is set. Otherwise it cancels any earlier timer so only one
     * ticks for this fragment, then counts the remaining time down in 1-second steps.
     */
    void startCountdown() {
        if (quizInfo.startTime == Long.MIN_VALUE) {
            return;
        }
        long timeLeft = quizInfo.getRemainingTime();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(timeLeft, 1000) {

            public void onTick(long millisUntilFinished) {
                long secsLeft = millisUntilFinished / 1000;
                // Under 500 seconds the label shows seconds, under an hour whole minutes (1200 s
                // gives 20 mins), and otherwise whole hours by integer division (5400 s gives 1
                // hours).
                if (secsLeft < 500) {
                    startButton.setText("Start quiz in " + secsLeft + " sec");
                } else if (secsLeft < 3600) {
                    startButton.setText("Start quiz in " + (secsLeft / 60) + " mins");
                } else {
                    startButton.setText("Start quiz in " + (secsLeft / 60 / 60) + " hours");
                }
            }

            public void onFinish() {
                // At zero the countdown presses Start itself, which verifies the password and
                // starts the quiz if one is available.
                triggerStart();
            }
        };

        countDownTimer.start();
    }

    public void fetchPassword() {
        // Removes the retry notice that onResult added before launching a new download. The
        // spinner stays visible until onResult hides it.
        String currAlert = timeAlertView.getText().toString();
        currAlert = currAlert.replace("Retrying in 5 seconds", "");
        timeAlertView.setText(currAlert);
        // The download reports back to this fragment's onResult.
        new DownloadQuizTask(null, (OfflineItemCallback) this, quizInfo).execute();
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Only a successful result for request 1 updates the QR password, which is kept
                // both here and on quizInfo.
                String result=data.getStringExtra("qr_password_result");
                qrPassword = result;
                quizInfo.setQrPassword(result);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            quizUuid = getArguments().getString("quiz_uuid");
            password = getArguments().getString("password");
            quizUser = (QuizUser) getArguments().getParcelable("quiz_user");
            // quizInfo is built only here, so the fragment must be created through newInstance
            // before onViewCreated or onDestroy use it.
            quizInfo = new OfflineQuizItem(quizUuid, quizUser);
        }
    }

    public interface QuizInfoListener {
        public void onStateChanged(boolean isStart);
    }
}
