/*
 * Screen where a user sees and edits their profile name and roll number, enrols in a course with a
 * registration code, and asks for an email or roll-number change. Every server call goes through
 * HttpClient.ServerRequestTask, with this activity as the StatusCallback and a tag string.
 * onStatusResult then branches on that tag to update the fields, PrefsManager and
 * OfflineQuizStore. onCreate first fills the fields from stored preferences through
 * populateFields, which also records the baseline values that onUpdateProfile compares against. It
 * then requests the profile from the server. A progress overlay is shown whenever a request starts
 * and hidden at the top of every callback.
 */
package com.lorretix.cse.arkenstone.safe_beta.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ProfileDetailsActivity extends androidx.appcompat.app.AppCompatActivity implements StatusCallback {
    @BindView(R.id.til_name)
    TextInputLayout til_name;
    @BindView(R.id.til_email_id_edit)
    TextInputEditText til_email_id_edit;
    @BindView(R.id.til_roll_no_edit)
    TextInputEditText til_roll_no_edit;
    @BindView(R.id.til_email_id)
    TextInputLayout til_email_id;
    @BindView(R.id.til_roll_no)
    TextInputLayout til_roll_no;
    @BindView(R.id.til_registration_code)
    TextInputLayout til_reg_code;
    /**
     * Set only in populateFields, so after a fetch or an update they still hold the values shown
     * when the screen opened.
     */
    String previousName = null;
    String previousRollNo = null;

    /**
     * Each request carries one of these tags, and the callback gets it back to pick its branch, so
     * the tags must stay distinct.
     */
    String profileGetTag = "profile-get";
    String profilePostTag = "profile-post";
    String registerCourseTag = "register-for-course";
    String updateRollNumberTag = "update-roll-number";
    /**
     * Intent extra key. When true, the roll-number field blinks and the course registration card
     * is hidden.
     */
    static String EXTRA_SET_ROLL_NUMBER = "set-roll-number";
    boolean showRollNoAnimation = false;

    @BindView(R.id.spin_kit)
    FrameLayout skv;
    @BindView(R.id.cv_course_reg_profile_update)
    CardView cv_course_reg_profile_update;

    /**
     * Starts the screen with request code 7898 and passes setRollNumber through the extra. When
     * finishCaller is true, the calling activity is finished right after the launch.
     */
    public static void start(androidx.appcompat.app.AppCompatActivity activity, boolean finishCaller, boolean setRollNumber) {
        Intent intent = new Intent(activity, ProfileDetailsActivity.class);
        intent.putExtra(EXTRA_SET_ROLL_NUMBER, setRollNumber);
        activity.startActivityForResult(intent, 7898);
        if (finishCaller)
            activity.finish();
    }

    /**
     * A null errorCode is treated as a connection problem. Only 200 is parsed; any other code
     * shows the raw message. Exceptions thrown while parsing or casting, such as a "success" value
     * that is not a Boolean, end in the "Error :" snackbar.
     */
    @Override
    public void onStatusResult(String tag, String message, Integer errorCode) {

        setProgressVisible(false);

        if (errorCode == null) {
            Snackbar.make(findViewById(R.id.activity_profile_update), "Problem with your Internet connection", Snackbar.LENGTH_LONG).show();
            return;
        }

        if (errorCode.intValue() == 200) {
            Gson gson = new Gson();
            try {
                // The reply text is parsed into a map keyed by top-level field name, and every
                // branch below reads from it.
                Map<String, Object> body = gson.fromJson(message, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());
                if (tag.equals(profileGetTag)) {
                    // A profile reply is recognised by its "email" key. A reply that has only
                    // "success" just shows its "detail" text.
                    if (body.containsKey("email")) {
                        til_name.getEditText().setText((String) body.get("name"));
                        til_email_id.getEditText().setText((String) body.get("email"));
                        PrefsManager.setRollNumber((String) body.get("rollno"));
                        PrefsManager.setSessionKey((String) body.get("name"));
                        OfflineQuizStore.getCurrentUser().setUserName(PrefsManager.getSessionKey());
                        OfflineQuizStore.saveCurrentUser();

                        // The roll number is shown only when it differs from the cached username;
                        // if they are equal, the field keeps the value populateFields gave it.
                        if (!PrefsManager.getRollNumber().equals(PrefsManager.getCachedUsername()))
                            til_roll_no.getEditText().setText((String) body.get("rollno"));
                    } else if (body.containsKey("success")) {

                        Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();
                    }
                } else if (tag.equals(profilePostTag)) {
                    // For an update, the reply's name, email and roll number are copied into the
                    // fields and preferences the same way as for a fetch.
                    if (body.containsKey("success") && Boolean.TRUE.equals(body.get("success"))) {
                        PrefsManager.setRollNumber((String) body.get("rollno"));
                        PrefsManager.setSessionKey((String) body.get("name"));
                        OfflineQuizStore.getCurrentUser().setUserName(PrefsManager.getSessionKey());
                        OfflineQuizStore.saveCurrentUser();
                        til_name.getEditText().setText((String) body.get("name"));
                        til_email_id.getEditText().setText((String) body.get("email"));
                        if (!PrefsManager.getRollNumber().equals(PrefsManager.getCachedUsername()))
                            til_roll_no.getEditText().setText((String) body.get("rollno"));
                        Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(R.id.activity_profile_update), "Problem with update: " + message, Snackbar.LENGTH_LONG).show();
                    }
                } else if (tag.equals(registerCourseTag)) {
                    if (body.containsKey("success")) {

                        // The cast requires a Boolean value; anything else throws and reaches the
                        // catch below.
                        if ((boolean) body.get("success")) {
                            til_reg_code.getEditText().setText("");
                            // The field is cleared so the next code starts empty. RESULT_OK is
                            // returned to the activity that started this screen for request 7898.
                            setResult(Activity.RESULT_OK);
                            Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();

                        } else {

                            Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else if (tag.equals(updateRollNumberTag)) {
                    // Replies to the change requests sent from both dialogs land here, because
                    // both dialogs use this tag.
                    if (body.containsKey("success")) {
                        if ((boolean) body.get("success")) {
                            setResult(Activity.RESULT_OK);
                            Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(findViewById(R.id.activity_profile_update), (String) body.get("detail"), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.activity_profile_update), "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }

        } else {
            Snackbar.make(findViewById(R.id.activity_profile_update), "Error : " + message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding, or the bound views would not be found.
        setContentView(R.layout.activity_profile_details);
        ButterKnife.bind(this);
        setTitle("Profile");

        try {
            // A failure here is only logged, so the screen still opens.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e(ProfileDetailsActivity.class.getName(), "Exception while adding support bar" + e.getMessage()
            );
        }

        // Typed letters are turned to upper case before the code is read in onRegisterCourse.
        til_reg_code.getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        til_reg_code.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the "Required" error as soon as the user types; the same pattern repeats
                // for the name and roll-number fields.
                til_reg_code.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        til_name.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                til_name.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showRollNoAnimation = getIntent().getBooleanExtra(EXTRA_SET_ROLL_NUMBER, false);
        if (showRollNoAnimation) {
            // Fades from invisible to visible over 500 ms. REVERSE with a repeat count of 2 gives
            // three passes (in, out, in), about 1.5 s in total.
            AlphaAnimation t_a = new AlphaAnimation(0.0f, 1.0f);
            t_a.setDuration(500); //You can manage the time of the blink with this parameter
            t_a.setStartOffset(5);
            t_a.setRepeatMode(Animation.REVERSE);
            t_a.setRepeatCount(2);
            til_roll_no.setAnimation(t_a);
            // In roll-number mode only the profile part of the screen is shown.
            cv_course_reg_profile_update.setVisibility(View.GONE);
        }

        til_roll_no.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                til_roll_no.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        til_roll_no_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as a hit on the right-hand drawable when its X is within that
                    // drawable's width of the view's right edge. The field must have a right
                    // compound drawable, or the array entry is null and this line throws.
                    if (event.getRawX() >= (v.getRight() - ((TextInputEditText) v)
                            .getCompoundDrawables()[2].getBounds().width())) {
                        showRollNoChangeDialog();
                        // Returning true consumes the tap so the edit text does not act on it.
                        return true;
                    }

                }
                return false;
            }
        });

        til_email_id_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (v.getRight() - ((TextInputEditText) v)
                            .getCompoundDrawables()[2].getBounds().width())) {
                        showEmailChangeDialog();
                        return true;
                    }
                }
                return false;
            }
        });

        // The cached values are shown and taken as the baseline before the server reply arrives.
        populateFields();

        String url = AppConstants.getApiUrl() + "account/profile-update/";
        // No body is passed for this profile fetch; its reply is handled under profileGetTag.
        new HttpClient.ServerRequestTask().execute(url, this, null, profileGetTag);
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so it does not cover the progress overlay and snackbars.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.activity_profile_update).getWindowToken(), 0);
        setProgressVisible(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // The toolbar's home (up) button simply closes this screen.
        if (menuId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public TimeTracker getTracker() {
        // This screen supplies no tracker.
        return null;
    }

    /**
     * An empty code shows an inline error and nothing is sent. Otherwise the stored username and
     * the code are posted, and the reply is handled under registerCourseTag.
     */
    @OnClick
    public void onRegisterCourse(View v) {
        String reg_code = til_reg_code.getEditText().getText().toString();
        if (reg_code.length() == 0) {
            til_reg_code.setError("Required to enroll in course");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("email_id", PrefsManager.getUsername());
        body.put("course_registration_code", reg_code);
        String url = AppConstants.getApiUrl() + "course/register/";
        new HttpClient.ServerRequestTask().execute(url, this, new Gson().toJson(body), registerCourseTag);
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.activity_profile_update).getWindowToken(), 0);
        setProgressVisible(true);
    }

    /**
     * Both fields are required. Only values that differ from the baseline are sent; for example, a
     * changed name with the same roll number sends just "name". If nothing differs, no request is
     * made.
     */
    @OnClick
    public void onUpdateProfile(View v) {
        String name = til_name.getEditText().getText().toString();
        if (name.length() == 0) {
            til_name.setError("Required");
            return;
        }

        String rollNo = til_roll_no.getEditText().getText().toString();
        if (rollNo.length() == 0) {
            til_roll_no.setError("Required");
            return;
        }

        Map<String, String> body = new HashMap<>();
        if (!name.equals(previousName))
            body.put("name", name);
        if (!rollNo.equals(previousRollNo))
            body.put("rollno", rollNo);

        if (body.size() == 0) {
            Snackbar.make(findViewById(R.id.activity_profile_update), "Nothing to update", Snackbar.LENGTH_LONG).show();
            return;
        }
        String url = AppConstants.getApiUrl() + "account/profile-update/";
        new HttpClient.ServerRequestTask().execute(url, this, new Gson().toJson(body), profilePostTag);
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.activity_profile_update).getWindowToken(), 0);
        setProgressVisible(true);

    }

    /**
     * The name comes from the session key. The roll number is left blank when it is missing or
     * equal to the cached username, and the email comes from the cached username. The values
     * finally shown become the baseline for onUpdateProfile.
     */
    public void populateFields() {
        if (PrefsManager.getSessionKey() != null && PrefsManager.getSessionKey().length() != 0) {
            til_name.getEditText().setText(PrefsManager.getSessionKey());
        } else {
            til_name.getEditText().setText("");
        }

        if (PrefsManager.getRollNumber() != null && PrefsManager.getRollNumber().length() != 0 &&
                !PrefsManager.getRollNumber().equals(PrefsManager.getCachedUsername())) {
            til_roll_no.getEditText().setText(PrefsManager.getRollNumber());
        } else {
            til_roll_no.getEditText().setText("");
        }

        if (PrefsManager.getCachedUsername() != null && PrefsManager.getCachedUsername().length() != 0) {
            til_email_id.getEditText().setText(PrefsManager.getCachedUsername());
        } else {
            til_email_id.getEditText().setText("");
        }

        previousName = til_name.getEditText().getText().toString();
        previousRollNo = til_roll_no.getEditText().getText().toString();

    }

    /**
     * Asks for a new email in an inflated popup and submits it as an "email_change" request to
     * student_request/.
     */
    public void showEmailChangeDialog() {
        View view = getLayoutInflater().inflate(R.layout.email_edit_popup, null);
        final EditText newEmailField = (EditText) view.findViewById(R.id.std_req_new_email);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Request admin for email change")
                .setMessage("By clicking on Confirm, Your request will be submitted to the admin.\nProceed if you really want to change your email ?")
                .setView(view)
                .setCancelable(true)
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        })
                .setNegativeButton("Confirm",
                        null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's buttons exist only once it is shown, so the listener is installed
                // here. It takes over that button's clicks, so an empty field shows an error and
                // leaves the dialog open; only a non-empty value sends the request and dismisses
                // it.
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newEmail = newEmailField.getText().toString();
                        if (newEmail.length() == 0) {
                            newEmailField.setError("Required");
                            return;
                        }


                        Map<String, String> body = new HashMap<>();
                        body.put("email_id", PrefsManager.getUsername());
                        body.put("new_email_id", newEmail);
                        body.put("req_type", "email_change");
                        // Every email-change request carries this same fixed registration code.
                        body.put("course_registration_code","C8RJ14LO");
                        String url = AppConstants.getApiUrl() + "student_request/";
                        // The reply is handled by the updateRollNumberTag branch of
                        // onStatusResult.
                        new HttpClient.ServerRequestTask().execute(url, ProfileDetailsActivity.this, new Gson().toJson(body), updateRollNumberTag);
                        dialogInterface.dismiss();
                        setProgressVisible(true);
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Asks for a new roll number in the same way as the email dialog and submits it as a
     * "rollNo_change" request.
     */
    public void showRollNoChangeDialog() {
        View view = getLayoutInflater().inflate(R.layout.rollno_edit_popup, null);
        final EditText newRollNoField = (EditText) view.findViewById(R.id.std_req_new_rollno);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Request admin for roll number change")
                .setMessage("By clicking on Confirm, Your request will be submitted to the admin.\nProceed if you really want to change your Roll Number ?")
                .setView(view)
                .setCancelable(true)
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        })
                .setNegativeButton("Confirm",
                        null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newRollNo = newRollNoField.getText().toString();
                        if (newRollNo.length() == 0) {
                            newRollNoField.setError("Required");
                            return;
                        }

                        Map<String, String> body = new HashMap<>();
                        body.put("email_id", PrefsManager.getUsername());
                        body.put("new_roll_no", newRollNo);
                        body.put("req_type", "rollNo_change");
                        // The current stored roll number is sent alongside the new one.
                        body.put("roll_no",PrefsManager.getRollNumber());
                        String url = AppConstants.getApiUrl() + "student_request/";
                        new HttpClient.ServerRequestTask().execute(url, ProfileDetailsActivity.this, new Gson().toJson(body), updateRollNumberTag);
                        dialogInterface.dismiss();
                        setProgressVisible(true);
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * GONE removes the overlay from the layout entirely instead of just hiding it.
     */
    public void setProgressVisible(boolean b) {
        if (b)
            skv.setVisibility(View.VISIBLE);

        else
            skv.setVisibility(View.GONE);

    }

}
