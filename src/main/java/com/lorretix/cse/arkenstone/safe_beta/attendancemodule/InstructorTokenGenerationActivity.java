package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.security.SecureRandom;
import java.util.Calendar;

/**
 * Instructor screen for a course (extra "courseId"): makes an attendance token,
 * keeps it in AttendanceCache under the course code and uploads the stored tokens with
 * TokenUploader.
 */
public class InstructorTokenGenerationActivity extends AppCompatActivity implements TokenUploadCallback {

    /**
     * Minutes a token stays valid.
     */
    static final String VALIDITY_MINUTES = "5";

    String courseId;
    TextView tokenText;
    TextView validityText;
    TextView statusText;
    Button generateButton;
    Button uploadButton;
    ProgressBar progressBar;
    CountDownTimer validityTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseId = getIntent().getStringExtra("courseId");
        setContentView(R.layout.activity_instructor_token_generation);
        setTitle("Attendance Token : " + courseId);
        tokenText = findViewById(R.id.tv_attendance_token);
        validityText = findViewById(R.id.tv_token_validity);
        statusText = findViewById(R.id.tv_token_status);
        generateButton = findViewById(R.id.bt_generate_token);
        uploadButton = findViewById(R.id.bt_upload_tokens);
        progressBar = findViewById(R.id.token_upload_progress);

        generateButton.setOnClickListener(view -> generateToken());
        uploadButton.setOnClickListener(view -> uploadTokens());
        showToken(AttendanceCache.latestToken(courseId));
    }

    /**
     * A new random 30-bit token, written in base 32 (six characters at most).
     */
    private void generateToken() {
        StringBuilder bits = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 30; i++)
            bits.append(random.nextBoolean() ? '1' : '0');
        AttendanceToken token = new AttendanceToken(AttendanceToken.binaryToRadix(bits.toString(), 32),
                AttendanceManager.formatIso(Calendar.getInstance().getTime()), VALIDITY_MINUTES,
                courseId, OfflineQuizStore.getCurrentUser().getUserId());
        AttendanceCache.addToken(courseId, token);
        showToken(token);
        uploadTokens();
    }

    private void showToken(AttendanceToken token) {
        if (validityTimer != null)
            validityTimer.cancel();
        if (token == null || !token.isValid()) {
            tokenText.setText("----");
            validityText.setText("No valid token. Generate one.");
            return;
        }
        tokenText.setText(token.getToken());
        validityTimer = new CountDownTimer(token.remainingMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                validityText.setText("Valid for " + (millisUntilFinished / 1000) + " s");
            }

            @Override
            public void onFinish() {
                showToken(null);
            }
        }.start();
    }

    private void uploadTokens() {
        progressBar.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(false);
        statusText.setText("Uploading tokens...");
        TokenUploader.getInstance().startUpload(courseId, this);
    }

    @Override
    public void onUploadFinished(String message, UploadResult result) {
        progressBar.setVisibility(View.GONE);
        uploadButton.setEnabled(true);
        statusText.setText(result == UploadResult.FAILURE ? "Upload failed. " + message : message);
    }

    @Override
    protected void onDestroy() {
        if (validityTimer != null)
            validityTimer.cancel();
        super.onDestroy();
    }
}
