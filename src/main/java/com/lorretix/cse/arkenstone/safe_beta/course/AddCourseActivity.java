/*
 * Lets the user register for a course with a name, roll number and registration code, and lists
 * the courses already registered. onCreate fills the form from cached preferences, fills the list
 * from PrefUtils.getCourseList(), registers as QuizZipSyncIntentService's status listener and
 * starts a background sync. Submitting posts the three fields as JSON to course/register/.
 * onStatusResult shows the server reply in a dialog, stores and locks the roll number on success,
 * and starts another sync. onSyncFinished reloads the list on the UI thread. The progress overlay
 * is shown while a request or sync is running.
 */
package com.lorretix.cse.arkenstone.safe_beta.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddCourseActivity extends AppCompatActivity implements StatusCallback, QuizZipSyncIntentService.SyncStatusCallback {

    @BindView(R.id.til_name)
    TextInputLayout til_name;

    @BindView(R.id.til_course_registration_code)
    TextInputLayout til_course_registration_code;

    @BindView(R.id.til_roll_num)
    TextInputLayout til_roll_num;

    /**
     * Not bound by annotation; it is looked up in onCreate.
     */
    ListView courseListView;

    @BindView(R.id.course_reg_progress)
    View progressView;

    ArrayAdapter courseAdapter;
    boolean isRegistering = true;

    public static void start(AppCompatActivity activity, boolean isRegistering) {
        Intent intent = new Intent(activity, AddCourseActivity.class);
        activity.startActivity(intent);
        // While registering, the calling activity is finished, so Back does not return to it.
        if (isRegistering) {
            activity.finish();
        }
    }

    @Override
    public void onStatusResult(String src, String result, Integer code) {
        showProgress(false);
        String alertMsg = "";
        // Only HTTP 200 is parsed; any other code, including null, gives the rejection message.
        if (code != null && code.equals(200)) {
            Gson gson = new Gson();
            try {
                // Gson reads the body into a generic map, turning JSON booleans into Boolean and
                // arrays into ArrayList; the casts below rely on this.
                Map<String, Object> data = gson.fromJson(result,
                        new TypeToken<Map<String, Object>>() {}.getType());
                if (!data.containsKey("success")) {
                    alertMsg += "Malformed response from server.\n";
                } else {
                    try {
                        // A null or non-boolean "success" value throws here and is reported as
                        // "Unrecognised Error".
                        boolean success = (boolean) data.get("success");
                        if (success) {
                            alertMsg += "Successful:\n";
                            // The roll number is stored only on success, and the field is locked
                            // so onCreate reuses the cached value next time.
                            PrefsManager.setRollNumber(til_roll_num.getEditText().getText().toString().trim());
                            til_roll_num.setEnabled(false);
                        } else {
                            alertMsg += "Failed:\n";
                        }
                        ArrayList detail = (ArrayList) data.get("detail");
                        // The list is flattened by removing brackets and turning commas into line
                        // breaks. ["Registered","Code ok"] prints as "[Registered, Code ok]" and
                        // ends up as "Registered\n Code ok"; commas inside a message also break
                        // lines.
                        alertMsg += detail.toString().replace("[", "").replace("]", "").replace(",", "\n");
                    } catch (Exception e) {
                        alertMsg += "Unrecognised Error \n" + e.toString();
                    }
                }
            } catch (Exception e) {
                // Any parse failure replaces the whole message built so far instead of appending
                // to it.
                alertMsg = "Malformed response from server.\n" + e.toString();
                e.printStackTrace();
            }
        } else {
            alertMsg = "Request rejected from server.\n Response code:" + code;
        }
        new AlertDialog.Builder(AddCourseActivity.this)
                .setMessage(alertMsg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

        // A sync starts after every reply, successful or not, and the overlay stays up until
        // onSyncFinished hides it.
        QuizZipSyncIntentService.startBackgroundSync(getApplicationContext());
        showProgress(true);
    }

    @OnClick
    public void onCourseRegistrationSubmit() {
        String name = null;
        String rollNum = null;
        String code = null;
        try {
            name = til_name.getEditText().getText().toString().trim();
            rollNum = til_roll_num.getEditText().getText().toString().trim();
            code = til_course_registration_code.getEditText().getText().toString().trim();
            // The thrown exception only jumps to the catch block, which marks each empty field.
            if (name.length() == 0 || rollNum.length() == 0 || code.length() == 0) {
                throw new Exception("Lenght 0");
            }
        } catch (Exception e) {
            // The null checks cover values never read because an earlier lookup threw.
            if(name==null || name.length()==0)
                til_name.getEditText().setError("This feild is required");
            if(rollNum==null || rollNum.length()==0)
                til_roll_num.getEditText().setError("This feild is required");
            if(code==null || code.length()==0)
                til_course_registration_code.getEditText().setError("This feild is required");
            return;
        }
        // The keys are the field names the registration endpoint receives.
        Map<String, String> post_params = new HashMap<>();
        post_params.put("name", name);
        post_params.put("roll_num", rollNum);
        post_params.put("course_registration_code", code);

        String url = AppConstants.getApiUrl() + "course/register/";
        // This activity is passed as the StatusCallback, so the reply comes back through
        // onStatusResult.
        new HttpClient.ServerRequestTask().execute(url, this, new Gson().toJson(post_params), "COURSE_REGISTRATION");
        showProgress(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_course);
        // Binding must follow setContentView so the views exist; it fills the BindView fields and
        // wires the submit button.
        ButterKnife.bind(this);
        setTitle("Register to Course");
        // getSupportActionBar() returns null when the theme has no action bar; the catch logs that
        // case instead of crashing.
        try {
            //add nav back button in action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e(AddCourseActivity.class.getName(), "Exception while adding support bar" + e.getMessage());
        }

        // The adapter is first filled from the cached course list, so courses show before the sync
        // finishes.
        courseAdapter = new ArrayAdapter(this, R.layout.spinner_item);
        if(PrefUtils.getCourseList()!=null) {
            courseAdapter.addAll(PrefUtils.getCourseList());
        }

        // The name field is prefilled from PrefsManager.getSessionKey() and locked when that value
        // is non-empty.
        String cached_name = PrefsManager.getSessionKey();
        if (cached_name != null && cached_name.length() != 0) {
            til_name.getEditText().setText(cached_name);
            til_name.setEnabled(false);
        }
        String cached_roll_no = PrefsManager.getRollNumber();
        if (cached_roll_no != null && cached_roll_no.length() != 0) {
            til_roll_num.getEditText().setText(cached_roll_no);
            til_roll_num.setEnabled(false);
        }
        else{
            // With no cached roll number, the field defaults to the username, and the dialog asks
            // the user to replace it if they have a real roll number.
            til_roll_num.getEditText().setText(PrefsManager.getUsername());
            new AlertDialog.Builder(AddCourseActivity.this)
                    .setMessage("It seems you are registering for course for the first time.\n" +
                            "If your institution has provided you with roll number kindly fill that .\n" +
                            "By default it is set to email id.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // setFilters replaces any existing filters; AllCaps uppercases typed input.
        til_course_registration_code.getEditText().setFilters(
                new InputFilter[] { new InputFilter.AllCaps() });
        til_course_registration_code.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error shown on the layout.
                til_course_registration_code.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        til_roll_num.getEditText().setFilters(
                new InputFilter[] { new InputFilter.AllCaps() });
        til_roll_num.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                til_roll_num.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        courseListView = (ListView) findViewById(R.id.lv_registered_courses);
        courseListView.setAdapter(courseAdapter);
        // The listener is registered before the sync starts, so the completion callback has a
        // receiver.
        QuizZipSyncIntentService.setStatusListener(this);
        QuizZipSyncIntentService.startBackgroundSync(getApplicationContext());
        showProgress(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSyncFinished(boolean success) {
        //Callback for end of syncing course_list
        runOnUiThread(() -> {
        showProgress(false);
        // Clearing first drops courses that no longer appear; a null list leaves the view empty.
        courseAdapter.clear();
        if(PrefUtils.getCourseList() != null) {
            courseAdapter.addAll(PrefUtils.getCourseList());
        }
        });
    }

    @Override
    public TimeTracker getTracker(){
        return null;
    }

    public void showProgress(boolean show) {
        int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
            // The view becomes visible at once and then fades in to full opacity.
            progressView.setVisibility(View.VISIBLE);
            progressView.animate()
                    .setDuration(animationTime)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // On hide, the view goes GONE at once and the fade runs on the already-hidden view;
            // the end listener sets GONE again.
            progressView.setVisibility(View.GONE);
            progressView.animate()
                    .setDuration(animationTime)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
