/*
 * A screen where a user enters a quiz ID and is admitted to the quiz in two server steps.
 * submitQuizId checks connectivity and input, then sends a GET to the quiz's auth URL tagged
 * AUTH_GET. onStatusResult turns failures into snackbar messages. After a successful reply without
 * a keyboard entry, it sends a POST to the same URL tagged AUTH_POST. A successful POST opens
 * QuizActivity with the quiz ID and finishes this screen. showProgress swaps the form for a
 * spinner and sets the ready flag, which blocks the back button while a request is outstanding.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.Map;

public class QuizSelection extends Activity implements StatusCallback {

    /**
     * Created in onCreate, and lazily by getTracker if still null.
     */
    private TimeTracker tracker;
    private View quizIdForm;
    private ProgressBar progressBar;
    /**
     * False while the spinner is shown. Written only by showProgress and onCreate, and read by
     * onBackPressed.
     */
    private volatile Boolean ready;
    /**
     * Static, so submitQuizId and the response handler read the same field. The text it holds when
     * the reply arrives is what goes into the POST URL and the intent extra.
     */
    private static EditText quizIdInput;

    /**
     * Toggles visibility and ready together, so the back-button block matches what is on screen.
     */
    private void showProgress(Boolean isShowProgress) {
        if (isShowProgress) {
            ready = false;
            quizIdForm.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            ready = true;
            quizIdForm.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStatusResult(String action, final String result, final Integer statusCode) {
        // Every reply to the GET hides the spinner first. Only the path that goes on to the POST
        // shows it again.
        if ("AUTH_GET".equals(action)) {
            showProgress(false);
            if (statusCode == null) {
                Snackbar.make(findViewById(R.id.quiz_selection), "Network Error. Try again later", Snackbar.LENGTH_LONG).show();
            } else if (statusCode == 404) {
                Snackbar.make(findViewById(R.id.quiz_selection), "Unknown quiz. Check the input", Snackbar.LENGTH_LONG).show();
            } else if (statusCode == 401 || statusCode == 403) {
                Snackbar.make(findViewById(R.id.quiz_selection), "You are not authorized", Snackbar.LENGTH_LONG).show();
            } else if (statusCode == 400) {
                Snackbar.make(findViewById(R.id.quiz_selection), "Quiz not started", Snackbar.LENGTH_LONG).show();
            } else if (statusCode == 200) {

                // Gson parses the body into a generic map, with JSON true and false coming back as
                // Boolean, which the cast relies on.
                Map<String, Object> res = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                }.getType());
                Boolean success = (Boolean) res.get("success");
                if (!success)
                    Snackbar.make(findViewById(R.id.quiz_selection), "Request failed at server! Contact instructor", Snackbar.LENGTH_LONG).show();
                else {
                    Logger.logDebug(Logger.getCallerLocation(), result);

                    // A reply that carries a keyboard entry ends here: no POST is sent and the
                    // form stays visible.
                    if (res.get("keyboard") == null) {
                        showProgress(true);

                        String baseUrl = AppConstants.getApiUrl();
                        // Same URL as the GET. With quiz ID ABC12 it becomes the API base followed
                        // by quiz/ABC12/auth/.
                        String takeQuizUrl = baseUrl + "quiz/%s/auth/";
                        takeQuizUrl = String.format(takeQuizUrl, quizIdInput.getText().toString());
                        // The body is an empty JSON object. The reply comes back into this method
                        // under AUTH_POST.
                        new HttpClient.ServerRequestTask().execute(takeQuizUrl, this, "{}", "AUTH_POST");
                    }
                }

            } else
                Snackbar.make(findViewById(R.id.quiz_selection), "Unknown network error!", Snackbar.LENGTH_LONG).show();
        } else if ("AUTH_POST".equals(action)) {
            // Each failing AUTH_POST branch calls showProgress(false) so the form returns. Only
            // the success branch leaves it hidden, because the screen finishes.
            if (statusCode == null) {
                Snackbar.make(findViewById(R.id.quiz_selection), "Network Error. Try again later", Snackbar.LENGTH_LONG).show();
                showProgress(false);
            } else if ((statusCode == 403 || statusCode == 400) && result != null) {
                Map<String, Object> res = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                }.getType());
                if (res.get("detail") != null) {
                    Snackbar.make(findViewById(R.id.quiz_selection), res.get("detail").toString(), Snackbar.LENGTH_LONG).show();
                    showProgress(false);
                } else {
                    Snackbar.make(findViewById(R.id.quiz_selection), "Unknown Server Error! Contact instructor", Snackbar.LENGTH_LONG).show();
                    showProgress(false);
                }
            } else if (statusCode == 200) {
                Map<String, Object> res = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                }.getType());
                Boolean success = (Boolean) res.get("success");
                if (!success) {
                    Snackbar.make(findViewById(R.id.quiz_selection), "Request failed at server! Contact instructor", Snackbar.LENGTH_LONG).show();
                    showProgress(false);
                    return;
                }
                Logger.logDebug(Logger.getCallerLocation(), result);

                Intent intent = new Intent(QuizSelection.this, QuizActivity.class);
                // QuizActivity receives the ID under the key quizKey.
                intent.putExtra("quizKey", quizIdInput.getText().toString());
                QuizSelection.this.startActivity(intent);
                QuizSelection.this.finish();
            } else {
                // Any other status code brings the form back without a message.
                showProgress(false);
            }
        }
    }

    @Override
    public final TimeTracker getTracker() {
        // Creates a tracker if none exists yet, so this never returns null.
        if (tracker == null) tracker = new TimeTracker();
        return tracker;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (ready) super.onBackPressed();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate. requestWindowFeature comes before
        // setContentView because Android rejects window features once content is set.
        if (AppUtils.isTablet())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quiz_selection);
        AppUtils.setupHideKeyboardOnTouch(findViewById(R.id.quiz_selection), this);

        EditText uid = (EditText) findViewById(R.id.user_id);
        // Shows the session key followed by the cached username in brackets.
        uid.setText(PrefsManager.getSessionKey() + " (" + PrefsManager.getCachedUsername() + ")");


        Button button = (Button) findViewById(R.id.connect_button);
        // MULTIPLY tints the existing button background with the fixed blue instead of replacing
        // the drawable.
        button.getBackground().setColorFilter(Color.parseColor("#4169E1"), PorterDuff.Mode.MULTIPLY);
        button.setTextColor(Color.WHITE);


        quizIdInput = (EditText) findViewById(R.id.quiz_id);
        quizIdInput.requestFocus();

        // Letters are upper-cased as they are entered, so the ID placed in the URL is upper-case.
        quizIdInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        quizIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent key) {
                // Only the Done action submits. Returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    AppUtils.hideKeyboard(QuizSelection.this);
                    QuizSelection.this.submitQuizId(v);
                    return true;
                }
                return false;
            }
        });

        quizIdForm = findViewById(R.id.quiz_id_form);
        progressBar = (ProgressBar) findViewById(R.id.quiz_selection_progress);
        progressBar.setIndeterminate(true);
        // Starts as ready so back works before any request.
        ready = true;

        if (AppUtils.logFloatingApps()) {
            Snackbar.make(findViewById(R.id.quiz_selection), getString(R.string.floating_apps_detected), Snackbar.LENGTH_LONG).show();
        }
        tracker = new TimeTracker();

    }

    public void prevSubmissions(View v) {
        Intent intent = new Intent(this, PreviousSubmissionActivity.class);
        startActivity(intent);
    }

    public void submitQuizId(View v) {

        quizIdInput.setError(null);

        if (!NetworkUtils.checkInternetAvailable()) {
            Snackbar.make(findViewById(R.id.quiz_selection), "No network connection!", Snackbar.LENGTH_LONG).show();
            return;
        }
        // The network-state check is skipped on emulators. When it fails, this method returns
        // without a message of its own.
        if (!AppUtils.isEmulator()) {
            if (!NetworkUtils.checkNetworkState(this, true)) {
                return;
            }
        }

        String quizId = quizIdInput.getText().toString();

        // An empty ID puts an error on the field and sends nothing.
        if (quizId.isEmpty()) {
            quizIdInput.setError("Quiz ID cannot be empty!");
            quizIdInput.requestFocus();
            return;
        }

        showProgress(true);

        String baseUrl = AppConstants.getApiUrl();
        String checkQuizUrl = baseUrl + "quiz/%s/auth/";
        checkQuizUrl = String.format(checkQuizUrl, quizId);
        AppUtils.setupHideKeyboardOnTouch(v, this);

        // A null body makes this the GET step, handled in the AUTH_GET branch of onStatusResult.
        new HttpClient.ServerRequestTask().execute(checkQuizUrl, this, null, "AUTH_GET");
    }
}
