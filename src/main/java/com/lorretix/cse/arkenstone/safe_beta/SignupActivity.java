/*
 * A registration screen where the user enters an email and a course registration code, and the
 * code's last two characters choose the server. A click validates both fields, switches the server
 * and posts the email and code as JSON to course/register/ under the register-for-course action.
 * onStatusResult hides the spinner and turns the reply into a success dialog or a snackbar. The
 * dialog's button opens LoginPinActivity and finishes this screen. On start, a base URL that is
 * already resolved is matched back to its suffix, which is stored in PrefsManager and shown as an
 * image by showSpiritFruit.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity implements StatusCallback {


    TextInputEditText regCodeInput, emailInput;
    FrameLayout spinnerContainer;
    TextInputLayout regCodeLayout, emailLayout;
    /**
     * Tag passed with the request and compared in onStatusResult to select the registration
     * handling.
     */
    String registerAction = "register-for-course";

    /**
     * Matches the whole string: a local part of letters, digits and common symbols, then @, then
     * either a bracketed group of four dot-separated 1 to 3 digit numbers or dot-separated labels
     * ending in a label of two or more letters. A domain that is a single word with no dot fails.
     */
    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * The dialog arguments are unused. Finishing removes the signup screen, so back does not
     * return to it.
     */
    private void openLoginPin(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, LoginPinActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public final void onStatusResult(String action, final String result, final Integer statusCode) {
        // Hides the spinner before any branch, so every reply ends the loading state.
        showLoading(false);
        if (statusCode == null) {
            // A null status code means no HTTP reply was received. The action tag is added to the
            // message.
            Snackbar.make(findViewById(R.id.signup_activity), "Problem with your Internet connection.\n" + "Response code null " + action, Snackbar.LENGTH_LONG).show();
            return;
        } else if (statusCode == 200) {
            Gson gson = new Gson();
            try {
                Map<String, Object> res = gson.fromJson(result, new TypeToken<Map<String, Object>>() {
                }.getType());
                // Only replies tagged with registerAction are handled. A 200 reply without a
                // success key shows nothing.
                if (action.equals(registerAction)) {
                    try {
                        if (res.containsKey("success")) {
                            // The detail text is the dialog message on success and the snackbar
                            // text on failure. A failed cast here falls to the catch, which shows
                            // the raw body.
                            if ((Boolean) res.get("success"))
                                showSuccessDialog((String) res.get("detail"));
                            else
                                Snackbar.make(findViewById(R.id.signup_activity), (String) res.get("detail"), Snackbar.LENGTH_LONG).show();
                        }
                    } catch (Exception ee) {
                        Snackbar.make(findViewById(R.id.signup_activity), "Some Problem while registering\n" + result, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // A body that cannot be parsed as a JSON object is only printed.
                e.printStackTrace();
            }
        } else if (statusCode == 400) {
            try {
                Gson gson = new Gson();
                Map<String, Object> res = gson.fromJson(result, new TypeToken<Map<String, Object>>() {
                }.getType());


                // The app-version message gets a snackbar whose Download action opens the store
                // page. Other detail texts are shown as they are, and a body with no detail key is
                // shown raw.
                if (res.get("detail") != null && res.get("detail").equals(AppConstants.invalidAppVersionMessage)) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.login_activity), "Please update your app to take exam", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Download", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorretix.cse.arkenstone.safe_v2"));
                            startActivity(browserIntent);
                        }
                    });
                    snackbar.show();
                } else if (res.containsKey("detail")) {
                    Snackbar.make(findViewById(R.id.login_activity), (String) res.get("detail"), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(R.id.login_activity), result, Snackbar.LENGTH_LONG).show();
                }

            } catch (Exception ee) {
                // Parse failures and non-string detail values end here, with the status code in
                // the message.
                String rc = statusCode.toString();
                Snackbar.make(findViewById(R.id.login_activity), "Problem while logging in through google login. RC- " + rc, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // Any other status code is reported with its number.
            Snackbar.make(findViewById(R.id.login_activity), "Problem while logging in through google login. RC- " + statusCode, Snackbar.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        regCodeInput = findViewById(R.id.reg_code);
        regCodeLayout = findViewById(R.id.reg_code_container);
        emailLayout = findViewById(R.id.til_email_id);
        emailInput = findViewById(R.id.til_email);
        spinnerContainer = findViewById(R.id.spin_kit);

        TextView tvVersionName = (TextView) findViewById(R.id.tv_version_name);
        tvVersionName.setText("a2.9.39".replace("a", ""));

        CharSequence date = DateFormat.format("dd MMM, yyyy", new Date(1696689617970L));
        TextView tvLastUpdatedDate = (TextView) findViewById(R.id.tv_last_updated);
        tvLastUpdatedDate.setText(date);

        TextView loginIntent = findViewById(R.id.login_intent);
        loginIntent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), LoginPinActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
        );

        Button loginBtn = findViewById(R.id.signup_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailInput.getText().toString();
                String regCode = regCodeInput.getText().toString();
                // Checks run in order and stop at the first error. The email error is cleared only
                // once the address passes.
                if (email.length() == 0) {
                    emailLayout.setError("Enter your email id");
                    return;
                } else if (!isValidEmail(email)) {
                    emailLayout.setError("Enter valid email id");
                    return;
                } else if (isValidEmail(email))
                    emailLayout.setError(null);

                if (regCode.length() == 0) {
                    regCodeLayout.setError("Required for new user");
                    return;
                } else {
                    // the last two characters of the code select the server
                    if (regCode.length() < 2) {
                        regCodeLayout.setError("Registration code incorrect");
                        return;
                    }
                    // The suffix is the last two characters, lower-cased: a code ending in XY
                    // looks up xy in the server list.
                    String baseUrl = regCode.substring(regCode.length()-2).toLowerCase();
                    String serverEndpoint= AppUtils.getServerList().get(baseUrl);
                    // An unknown suffix falls back to the base URL already resolved. If that is
                    // also null or empty, the code is rejected.
                    if(serverEndpoint ==null)
                        serverEndpoint = AppUtils.resolveBaseUrl();
                    if (serverEndpoint == null || serverEndpoint.length() == 0) {
                        regCodeLayout.setError("Registration code incorrect");
                        return;
                    }else
                        AppUtils.switchServer(serverEndpoint,baseUrl);

                }

                // Refreshes the image for whatever suffix PrefsManager holds after the switch.
                showSpiritFruit();


                Map<String, String> postData = new HashMap<>();
                // The email is read through the layout's edit text and lower-cased. The code is
                // sent as typed.
                postData.put("email_id", emailLayout.getEditText().getText().toString().toLowerCase());
                postData.put("course_registration_code", regCode);

                // Built after switchServer, so the API URL follows the server just chosen.
                String url = AppConstants.getApiUrl() + "course/register/";

                String body = new Gson().toJson(postData);
                new HttpClient.ServerRequestTask().execute(url, SignupActivity.this, body, registerAction);
                // The request runs asynchronously, so the spinner is shown only after it has been
                // started.
                showLoading(true);
            }
        });

        // When a base URL is already resolved, the key whose server entry equals it is saved. If
        // several keys match, the last one iterated wins; if none match, null is saved.
        if (AppUtils.resolveBaseUrl() != null) {
            String serverUrl = AppUtils.resolveBaseUrl();
            Map<String, String> serverList = AppUtils.getServerList();
            String serverSuffix = null;
            for (String key : serverList.keySet()){
                if (serverUrl.equals(serverList.get(key)))
                    serverSuffix = key;
            }
            PrefsManager.setServerSuffix(serverSuffix);
            showSpiritFruit();
        }
    }

    void showSuccessDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Registration Successful").setMessage(message)
                .setPositiveButton("Ok", (dialog, which) -> openLoginPin(dialog, which))
                .show();
    }

    /**
     * Maps each of seven known suffixes to its drawable. A null or any other suffix leaves the
     * image unchanged.
     */
    public void showSpiritFruit() {
        String serverSuffix = PrefsManager.getServerSuffix();

        Log.i(">>>>>>>", "suffix set " + serverSuffix);
        if (serverSuffix != null) {
            if (serverSuffix.equals("gu"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.gu);
            else if (serverSuffix.equals("sa"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.sa);
            else if (serverSuffix.equals("ki"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.ki);
            else if (serverSuffix.equals("ma"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.ma);
            else if (serverSuffix.equals("ap"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.ap);
            else if (serverSuffix.equals("ba"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.ba);
            else if (serverSuffix.equals("me"))
                ((ImageView) findViewById(R.id.spirit_fruit)).setImageResource(R.drawable.me);
        }
    }

    /**
     * Shows or hides the spinner container. onStatusResult always hides it.
     */
    public void showLoading(boolean enabled) {
        if (enabled) {
            spinnerContainer.setVisibility(View.VISIBLE);
        } else {
            spinnerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public TimeTracker getTracker() {
        // This screen supplies no tracker to the callback interface.
        return null;
    }
}
