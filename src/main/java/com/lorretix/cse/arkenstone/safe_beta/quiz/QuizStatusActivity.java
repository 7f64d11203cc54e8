/*
 * Shows the outcome of the last quiz submission stored in AppPrefs and lets the user retry a
 * submission kept on the device. onCreate fills the user, quiz id, status and message views,
 * choosing the submitted view when the stored status is 1 and the stored-locally view otherwise.
 * submitQuiz looks up the FailedUpload for the shown quiz id, shows a spinner on the disabled
 * button while it uploads, and switches to the matching view from the callback. showStoredLocally
 * makes the submit button visible when a stored upload exists; the other outcomes hide it.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.UploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class QuizStatusActivity extends AppCompatActivity {


    /**
     * Restored as the button label by resetSubmitButton after the spinner has replaced it.
     */
    public static String SUBMIT_BUTTON_TEXT = "SUBMIT QUIZ";
    public static String SUBMITTED_STATUS = "Submitted";
    public static String STORED_LOCALLY_STATUS = "Stored Locally";
    public static String SUCCESS_MESSAGE = "You have successfully submitted the quiz.\n" +
            "You can check scorecard after the quiz ends. You can now safely exit the quiz.";

    @BindView(R.id.exit_quiz)
    Button bt_exit_quiz;
    @BindView(R.id.submit_quiz)
    Button bt_submit_quiz;
    @BindView(R.id.quiz_stat_id)
    TextView tvuuid;
    @BindView(R.id.tv_sub_user)
    TextView subUser;
    @BindView(R.id.tv_sub_stat)
    TextView subStatus;
    @BindView(R.id.tv_sub_msg)
    TextView subMsg;


    /**
     * Set only when a previous quiz is found and null otherwise. submitQuiz and showStoredLocally
     * use it to find the stored upload.
     */
    String lastQuizId;

    // Progressbar
    com.github.ybq.android.spinkit.style.ThreeBounce progressDrawable;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, QuizStatusActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_status);
        ButterKnife.bind(this);

        String quid = AppPrefs.getString("last_submitted_quiz");
        if (quid.equals("")) {
            // no previous quiz
            subUser.setText("--");
            tvuuid.setText("-----");
            subStatus.setText("--");
            subMsg.setText("No Prev Quiz Found");

        } else {
            // Previous quiz was there
            // submission status
            int status = AppPrefs.getInt("quiz_submission_status");
            lastQuizId = AppPrefs.getString("last_submitted_quiz");
            String submitUsername = AppPrefs.getString("last_submitted_user");
            String message = AppPrefs.getString("server_submission_message");

            subUser.setText(submitUsername);
            tvuuid.setText(lastQuizId);

            // Any status other than 1 shows the stored-locally view with the last stored server
            // message.
            if (status == 1)
                showSubmitted(SUCCESS_MESSAGE);
            else
                showStoredLocally(message);

        }

    }

    void showSubmitSpinner() {
        //This sets the drawable to progressbar
        progressDrawable = new com.github.ybq.android.spinkit.style.ThreeBounce();
        // setCompoundDrawables uses the drawable's own bounds, so they are set explicitly; without
        // bounds the spinner would have no area to draw in.
        progressDrawable.setBounds(0, 0, 100, 100);
        progressDrawable.setColor(getResources().getColor(R.color.white));
        // The spinner takes the top drawable slot and the label is cleared, so only the animation
        // shows while uploading.
        bt_submit_quiz.setCompoundDrawables(null, progressDrawable, null, null);

        // Remove the text
        bt_submit_quiz.setText("");

        progressDrawable.start();
    }

    @OnClick
    public void rateUs(View view) {
        // The market scheme opens this app's own store page. When no installed app handles it,
        // startActivity throws and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    void resetSubmitButton() {
        // The null check covers a reset made before any spinner was created.
        if (progressDrawable != null) progressDrawable.stop();
        bt_submit_quiz.setCompoundDrawables(null, null, null, null);
        bt_submit_quiz.setText(SUBMIT_BUTTON_TEXT);
    }

    @OnClick
    public void stop(View view) {
        finish();
    }

    @OnClick
    public void submitQuiz(View view) {

        // Get the last stored quiz
        FailedUpload failedUpload = FailedUpload.findByQuizUuid(lastQuizId);

        if (failedUpload != null) {
            showSubmitSpinner();
            // The button stays disabled while the upload runs, so a second tap cannot start
            // another upload. Both callbacks re-enable it and restore the label.
            bt_submit_quiz.setEnabled(false);
            failedUpload.startUpload(new UploadCallback() {
                @Override
                public void onError(Exception e) {
                    bt_submit_quiz.setEnabled(true);
                    resetSubmitButton();
                    // The exception's message fills the Server line of the stored-locally text.
                    showStoredLocally(e.getMessage());
                }

                @Override
                public void onSuccess(String message) {
                    bt_submit_quiz.setEnabled(true);
                    resetSubmitButton();
                    bt_submit_quiz.setVisibility(View.GONE);
                    showSubmitted(SUCCESS_MESSAGE);
                }
            });
        } else {
            // With no stored upload for this quiz id there is nothing left to send, so the button
            // is just hidden.
            bt_submit_quiz.setVisibility(View.GONE);
        }
    }


    public void showStoredLocally(String serverMssg) {
        String message = "Server : " + serverMssg + "\n\n" +
                "Your submissions are saved on to the disk and will be synced to the server " +
                "when you open the app next time. Please don't uninstall the app if you have " +
                "failed submissions. You can now safely exit the app";
        subMsg.setTextColor(Color.parseColor("#cc0000"));
        subStatus.setTextColor(Color.parseColor("#cc0000"));
        setStatus(STORED_LOCALLY_STATUS, message);
        // The button reappears only while a stored upload still exists for this quiz, so after a
        // failed retry it stays available for another attempt.
        if (FailedUpload.findByQuizUuid(lastQuizId) != null) {
            // Show the submit button
            bt_submit_quiz.setVisibility(View.VISIBLE);
        }
    }

    public void setStatus(String status, String message) {
        subStatus.setText(status);
        subMsg.setText(message);
    }

    public void showSubmitted(String message) {
        // Message and status share one colour per outcome, different from the one
        // showStoredLocally applies.
        subMsg.setTextColor(Color.parseColor("#669900"));
        subStatus.setTextColor(Color.parseColor("#669900"));
        // Hide the submit button

        bt_submit_quiz.setVisibility(View.GONE);
        setStatus(SUBMITTED_STATUS, message);
    }
}
