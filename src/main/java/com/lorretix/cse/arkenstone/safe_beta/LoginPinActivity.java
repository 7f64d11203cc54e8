/*
 * Runs the sign-in screen, where a user logs in with an email and a passcode whose last two
 * characters pick the server, or with a Google account. A quick quiz code may also arrive from the
 * intent, the install referrer or the scanner fragment. A passcode login goes through
 * attemptLogin, anonymous Firebase sign-in via SignInListener and AnonTokenListener, an FCM token
 * lookup, then loginWithCredentials; a Google login sends the account's ID token through
 * loginWithToken. Both post to one login endpoint under googleLoginTag, and onStatusResult stores
 * the profile and finishes with RESULT_OK, returning any pending quiz code.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the login button, as the StatusCallback for every HttpClient
 * request it starts, and as the QqcSelectListener handed to the scanner fragment.
 */
public class LoginPinActivity extends AppCompatActivity implements View.OnClickListener, StatusCallback, QqcSelectListener {

/**
 * Views filled in by ButterKnife.bind in onCreate; they are null before that call.
 */
@BindView(R.id.til_email_id)
    TextInputLayout tilEmailId;
@BindView(R.id.til_code)
    TextInputLayout tilCode;
@BindView(R.id.spin_kit)
    FrameLayout skv;

/**
 * Bound to login_btn, which onClick sends to attemptLogin; showQuizLoginDialog triggers the same
 * path.
 */
@BindView(R.id.login_btn)
    Button btn_google_signin;
    /**
     * Request code that onActivityResult matches to send the Google sign-in result to
     * handleGoogleSignInResult.
     */
    int googleSignInRequestCode = 875;

    GoogleSignInClient googleSignInClient;

    /**
     * Time of the previous back press on the logged-out screen; null until the first one.
     */
    Date lastBackPressTime;
    String pendingEmail = "", pendingPasscode = "";
    /**
     * googleAccountId holds the Google ID token set by handleGoogleSignInResult and sent by
     * retryGoogleLogin. A failed sign-in and the Cancel button of the registration dialog reset
     * both fields to null.
     */
    String googleAccountId = null, googleEmail = null;
    /**
     * Quick quiz code waiting to be returned to the caller after a successful login. It is set
     * from the intent, the install referrer or onQqcSelected, and cleared when handed to the
     * scanner or when the quiz dialog is cancelled.
     */
    String quickQuizCode;
    String pendingDeviceToken = null;
    /**
     * Set from the result of request code 15 in onActivityResult; false when that request did not
     * return RESULT_OK.
     */
    public boolean vpnGranted = true;
    /**
     * Created in signInAnonymously; SignInListener reads its current user, so it must be set
     * before that listener runs.
     */
    FirebaseAuth firebaseAuth;

    /**
     * True from the end of onCreate until onDestroy.
     */
    boolean isAlive=false;

    @OnClick
    void onResetPassCode(View v){
        FragmentManager fragmentManager = getSupportFragmentManager();
        ResetPasscodeDialog resetPasscodeDialog=new ResetPasscodeDialog();
        resetPasscodeDialog.setContext(getApplicationContext());
        resetPasscodeDialog.show(fragmentManager, "reset_passcode_frag");


        // The listener is attached after show, and redraws the server image from whatever suffix
        // is stored when the dialog closes.
        resetPasscodeDialog.setDismissListener(this::updateSpiritFruitImage);
    }


    /**
     * Returns null; this screen supplies no TimeTracker.
     */
    @Override
    public TimeTracker getTracker() {
        return null;
    }

    // request tags passed to the server request task
    String googleLoginTag = "google-login";
    /**
     * onStatusResult branches on the echoed tag. Both login methods send googleLoginTag, and only
     * a response tagged registerCourseTag runs the registration branch.
     */
    String registerCourseTag = "register-for-course";

    public static String resetPasscodeTag = "reset-passcode";

    /**
     * Opens this screen for a result with request code 7878; when flag is true the calling
     * activity finishes right after.
     */
    public static void startLoginPinActivity(AppCompatActivity act, boolean flag) {
        Intent intent = new Intent(act, LoginPinActivity.class);
        act.startActivityForResult(intent, 7878);
        if (flag) {
            act.finish();
        }
    }

    /**
     * Same as startLoginPinActivity but passes qqc as the quick_quiz_code extra, which onCreate
     * reads and hands to onQqcSelected.
     */
    public static void startLoginPinActivityWithQuizCode(AppCompatActivity act, boolean flag, String qqc) {
        Intent intent = new Intent(act, LoginPinActivity.class);
        intent.putExtra("quick_quiz_code", qqc);
        act.startActivityForResult(intent, 7878);
        if (flag) {
            act.finish();
        }
    }

    /**
     * Firebase ID token of the anonymous user, written by AnonTokenListener before
     * fetchFcmTokenAndLogin sends it with the credentials.
     */
    String anonymousToken="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pin);


        TextView textView = findViewById(R.id.Sign_up);
        // The sign-up link replaces this screen, since finish follows startActivity.
        textView.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), SignupActivity.class);
            startActivity(i);
            finish();
        });

        ButterKnife.bind(this);


            // When a base URL is already resolved, the matching suffix is found by reverse lookup
            // in the server list and stored. If several suffixes map to the same URL, the last one
            // iterated wins; if none match, a null suffix is stored and the image stays unchanged.
            if (AppUtils.resolveBaseUrl() != null) {
            // resolve server name and set in prefs
            String baseUrl = AppUtils.resolveBaseUrl();
            Map<String, String> serverList = AppUtils.getServerList();

            String suffix = null;
            for (String sfx : serverList.keySet()) {
                if (baseUrl.equals(serverList.get(sfx))) {
                    suffix = sfx;
                }
            }
            PrefsManager.setServerSuffix(suffix);
            updateSpiritFruitImage();

        }

        // Builds the Google client and attaches this activity as the click listener of login_btn;
        // the google_login view starts the Google flow instead.
        initGoogleSignInClient();
        findViewById(R.id.google_login).setOnClickListener(view -> {
            Log.i("google", "entering the signinLocally function");
            startGoogleSignIn();
        });

        Log.i(">>>>>>>", AppUtils.resolveBaseUrl()+" server url");

        // Clears the email error as soon as the user edits the field.
        tilEmailId.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilEmailId.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tilEmailId.getEditText().setMaxLines(1);
        tilEmailId.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Single-line email field whose keyboard action moves focus to the next field.
        tilEmailId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        TextView tvVersionName = findViewById(R.id.tv_version_name);
        // replace drops every 'a' character from the label before it is shown.
        tvVersionName.setText("a2.9.39".replace("a", ""));

        // A fixed epoch-millisecond timestamp is formatted as day, short month and year for the
        // last-updated label.
        Date dt = new Date(1696689617970L);
        CharSequence dtStr = android.text.format.DateFormat.format("dd MMM, yyyy", dt);
        TextView tvLastUpdated = findViewById(R.id.tv_last_updated);
        tvLastUpdated.setText(dtStr);

        ImageView rh = findViewById(R.id.settings_button2);
        // A long press on the settings icon opens SettingsActivity; returning false reports the
        // event as not consumed.
        rh.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View automatchedBleClickableLayoutListener) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return false;
            }
        });

        updateSpiritFruitImage();


        // A code passed in the intent is handled at once, after the screen is marked alive.
        quickQuizCode = getIntent().getStringExtra("quick_quiz_code");
        isAlive=true;
        if (quickQuizCode != null) {
            onQqcSelected(quickQuizCode);
        }
    }


    @Override
    protected void onDestroy() {
        isAlive=false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        updateSpiritFruitImage();
        // The install referrer is queried only while no referral is stored; once one is saved,
        // later resumes skip the connection.
        if (PrefUtils.getReferral() == null) {
            com.android.installreferrer.api.InstallReferrerClient referrerClient = com.android.installreferrer.api.InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // 0 is the referrer client's OK response; any other code goes straight to
                    // endConnection.
                    if (responseCode == 0) {
                        try {
                            // Checked again inside the callback, and the connection is closed
                            // before returning early.
                            if (PrefUtils.getReferral() != null) {
                                referrerClient.endConnection();
                                return;
                            }
                            String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                            // a referrer without campaign parameters is treated as a quick quiz code
                            if (quickQuizCode == null && referrer != null && !referrer.contains("utm_source")) {
                                // Stored via setReferral, so while it stays stored later resumes
                                // skip the referrer. Example: a referrer of 'quiz12gu' becomes the
                                // quiz code, while one containing utm_source is ignored.
                                quickQuizCode = referrer;
                                PrefUtils.setReferral(referrer);
                                onQqcSelected(quickQuizCode);
                            }
                        } catch (Exception e) {
                            Log.e("CourseListActivity", "Error with this " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
        // Clears the state machine's user id on every resume; onStatusResult sets it again after a
        // successful login.
        QuizStateMachine.setUserId(null);
        super.onResume();
    }


    /**
     * Maps the stored two-letter server suffix to its drawable on the spirit_fruit image; a null
     * or unlisted suffix leaves the current image as it is.
     */
    public void updateSpiritFruitImage() {
        String suffix = PrefsManager.getServerSuffix();
        Log.i(">>>>>>>", "suffix set "+suffix);
        if (suffix != null) {
            if (suffix.equals("gu")) {
                ImageView rh = findViewById(R.id.spirit_fruit);
                rh.setImageResource(R.drawable.gu);
            } else if (suffix.equals("sa")) {
                ImageView sage = findViewById(R.id.spirit_fruit);
                sage.setImageResource(R.drawable.sa);
            } else if (suffix.equals("ki")) {
                ImageView kind = findViewById(R.id.spirit_fruit);
                kind.setImageResource(R.drawable.ki);
            } else if (suffix.equals("ma")) {
                ImageView master = findViewById(R.id.spirit_fruit);
                master.setImageResource(R.drawable.ma);
            } else if (suffix.equals("ap")) {
                ImageView ape = findViewById(R.id.spirit_fruit);
                ape.setImageResource(R.drawable.ap);
            } else if (suffix.equals("ba")) {
                ImageView ape = findViewById(R.id.spirit_fruit);
                ape.setImageResource(R.drawable.ba);
            } else if (suffix.equals("me")) {
                ImageView ape = findViewById(R.id.spirit_fruit);
                ape.setImageResource(R.drawable.me);
            }
        }

    }



    /**
     * Each request shows this loading overlay, and onStatusResult hides it before anything else.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            skv.setVisibility(View.VISIBLE);
        } else {
            skv.setVisibility(View.GONE);
        }
    }

    /**
     * Requests an ID token for the key in google_login_key plus the email;
     * handleGoogleSignInResult reads both from the account.
     */
    public void initGoogleSignInClient() {
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_login_key)).requestEmail().build());
        findViewById(R.id.login_btn).setOnClickListener(this);
    }

    public void loginWithCredentials(String emailId, String passcode,String anonymousToken,String fcmToken) {
        Map<String, String> params = new HashMap<>();
        params.put("email_id", emailId.toLowerCase());
        params.put("passcode", passcode);
        params.put("anonymous_token",anonymousToken);
        params.put("device_reg_token", fcmToken);
        String url = AppConstants.getApiUrl() + "account/login/";
        Log.d(">>>>>>>>>>",url);
        setProgressVisible(true);
        HttpClient.ServerRequestTask task = new HttpClient.ServerRequestTask();
        task.execute(url, this, new Gson().toJson(params), googleLoginTag);
    }

    /**
     * Signs out any cached Google account and calls removePref with null before launching the
     * account picker; onActivityResult gets the result under googleSignInRequestCode.
     */
    private void startGoogleSignIn() {
        signOutGoogle();
        PrefsManager.removePref(null);
        Intent intent = googleSignInClient.getSignInIntent();
        startActivityForResult(intent, googleSignInRequestCode);
    }

    /**
     * Starts anonymous Firebase sign-in. SignInListener then fetches the ID token, and
     * AnonTokenListener continues to fetchFcmTokenAndLogin with the same email and passcode. The
     * listener is registered against this activity, so it is removed if the activity stops first.
     */
    public void signInAnonymously(String email,String passcode){
        firebaseAuth=FirebaseAuth.getInstance();
        firebaseAuth.signInAnonymously().addOnCompleteListener(this,new SignInListener(this,email,passcode));
    }

    /**
     * getResult throws ApiException when sign-in failed, which lands in the catch. On success the
     * account email fills the email field, both inputs are shown, and the ID token is sent to the
     * server at once.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.i("LOGINGOOGLE", "Google account received");
            PrefsManager.setPhotoUrl(account.getPhotoUrl().toString());
            googleAccountId = account.getIdToken();
            googleEmail = account.getEmail();
            tilEmailId.getEditText().setText(googleEmail);
            tilEmailId.setVisibility(View.VISIBLE);
            tilCode.setVisibility(View.VISIBLE);
            retryGoogleLogin();
        } catch (ApiException e) {
            e.printStackTrace();
            Log.w("GoogleSIgnIN", "signInResult:failed code=" + e.getStatusCode());
            Snackbar.make(findViewById(R.id.login_activity), "Problem while contacting google servers. RC-" + e.getStatusCode(), Snackbar.LENGTH_LONG).show();
            googleAccountId = null;
            googleEmail = null;
        }

    }

    /**
     * Uses a client built with email only; the sign-out finishes asynchronously and its result is
     * ignored.
     */
    private void signOutGoogle() {
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    public static boolean isValidEmail(String emailId) {
        String emailRegex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}" +
                "\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\." +
                ")+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(emailRegex);
        return pattern.matcher(emailId).matches();
    }

    /**
     * Continue runs the same path as tapping the login button, so the email and passcode fields
     * must already be filled. Cancel clears quickQuizCode, so a later login returns no code.
     */
    public void showQuizLoginDialog(String code) {
        (new AlertDialog.Builder(this)).setTitle("Quick Quiz Code")
                .setMessage("To continue to quiz you are required to login. Press Continue to select account.")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(">>>>>>>>>", "reg code "+code+"\t"+code);
                        btn_google_signin.getText().toString().equals(getString(R.string.google_sign_in));
                        LoginPinActivity.this.onClick(findViewById(R.id.login_btn));
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quickQuizCode = null;
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Sends the Google ID token with the device token from getInitStatus; the reply is handled
     * under the same googleLoginTag as a passcode login.
     */
    public void loginWithToken(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("token_id", token);
        params.put("device_reg_token", PrefsManager.getInitStatus());
        String url = AppConstants.getApiUrl() + "account/login/";
        setProgressVisible(true);
        HttpClient.ServerRequestTask task = new HttpClient.ServerRequestTask();
        task.execute(url, this, new Gson().toJson(params), googleLoginTag);
    }

    /**
     * When the first check does not return early, a new FCM token is fetched and saved under
     * 'token' in the default shared preferences and in PrefsManager, then used for the login. A
     * failed fetch only writes a log line, so no request is sent and no error is shown.
     */
    public void fetchFcmTokenAndLogin(String email,String passcode,String anonymousToken) {
        String fcm_token = PrefsManager.getInitStatus();
        if (fcm_token != "UN_INIT") {
            loginWithCredentials(email,passcode,anonymousToken, PrefsManager.getInitStatus());
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d(">>>>>>>>>>>>>>>>", "Fetching FCM registration token failed");
                    return;
                } else {
                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d(">>>>>>>>>>>", "Token: " + token);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
                    sharedPref.edit().putString("token",token).apply();
                    PrefsManager.setInitStatus(token);
                    loginWithCredentials(email, passcode,anonymousToken, PrefsManager.getInitStatus());
                }
            }
        });
    }

    /**
     * Single callback for every request this screen starts, with the progress overlay hidden
     * before any branch. A null code means no response arrived, 200 is parsed as a JSON map and
     * handled by tag, 400 shows the server's detail message, and any other code shows a generic
     * error with the code.
     */
    @Override
    public final void onStatusResult(String type, String response, Integer responseCode) {
        setProgressVisible(false);
        if (responseCode == null) {
            Snackbar.make(findViewById(R.id.login_activity), "Problem with your Internet connection.\nResponse code null " + type, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (responseCode == 200) {
            Gson gson = new Gson();
            try {
                Map<String, Object> contents = (Map<String, Object>) gson.fromJson(response, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());
                if (type.equals(googleLoginTag)) {
                    // A token in the body marks a successful login. The profile fields are stored,
                    // the username is set on the state machine and the offline store, and the
                    // activity returns RESULT_OK.
                    if (contents.containsKey("token")) {
                        // login successful
                        PrefUtils.setUserId((String) contents.get("id"));

                        PrefsManager.removePref((String) contents.get("token"));
                        PrefsManager.setUsername((String) contents.get("username"));
                        PrefsManager.setRollNumber((String) contents.get("rollno"));
                        PrefsManager.setSessionKey((String) contents.get("name"));
                        PrefsManager.setSelectedOrganisation((String) contents.get("organisation"));
                        // isInstructor defaults to false when the server omits it.
                        if (contents.containsKey("isInstructor")) {
                            PrefsManager.setInstructorFlag((Boolean) contents.get("isInstructor"));
                        } else {
                            PrefsManager.setInstructorFlag(false);
                        }

                        QuizStateMachine.setUserId((String) contents.get("username"));
                        OfflineQuizStore.saveUser((String) contents.get("username"), PrefsManager.getSessionKey(), (String) contents.get("organisation"));

                        if (!PrefUtils.wasLoggedInOnce()) {
                            PrefUtils.setLoggedInAtLeastOnce(true);
                        }

                        // The caller started this screen for a result, so the pending quiz code
                        // travels back in the result intent.
                        Intent intent = new Intent();
                        if (quickQuizCode != null) {
                            intent.putExtra("quick_quiz_code", quickQuizCode);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (contents.containsKey("detail")) {
                        // The cast unboxes success, so a detail without a success key throws and
                        // lands in the outer catch's generic message. On failure the passcode
                        // field is enabled and shown again for another try.
                        if ((boolean) contents.get("success")) {

                            Snackbar.make(findViewById(R.id.login_activity), (String) contents.get("detail"), Snackbar.LENGTH_LONG).show();
                        } else {
                            tilCode.setEnabled(true);
                            tilCode.setVisibility(View.VISIBLE);
                            Snackbar.make(findViewById(R.id.login_activity), (String) contents.get("detail"), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                // Not an else: each 200 response is checked against both tags, though it can equal
                // only one.
                if (type.equals(registerCourseTag)) {
                    try {

                        if (contents.containsKey("success")) {

                            // With a quiz code pending and a Google token known, any registration
                            // reply that has a success key goes straight to a Google login instead
                            // of a dialog.
                            if (quickQuizCode != null && googleAccountId != null) {
                                loginWithToken(googleAccountId);
                                return;
                            }

                            if ((boolean) contents.get("success")) {
                                showRegistrationDialog((String) contents.get("detail"));
                            } else {
                                Snackbar.make(findViewById(R.id.login_activity), (String) contents.get("detail"), Snackbar.LENGTH_LONG).show();
                            }

                        }
                    } catch (Exception e) {
                        Snackbar.make(findViewById(R.id.login_activity), "Some Problem while registering\n" + response, Snackbar.LENGTH_LONG).show();

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(findViewById(R.id.login_activity), "Some Problem while logging in", Snackbar.LENGTH_LONG).show();

            }
        } else if (responseCode == 400) {
            // bad request
            try {
                // A body that is not JSON throws here, and the catch shows the response code
                // instead.
                Map<String, Object> contents = (Map<String, Object>) new Gson().fromJson(response, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());
                // The app-version message gets a Download action that opens the app's store
                // listing. Any other detail is shown as is, and a body without detail is shown
                // raw.
                if (contents.get("detail") != null && (contents.get("detail")).equals(AppConstants.invalidAppVersionMessage)) {
                    Snackbar snack = Snackbar.make(findViewById(R.id.login_activity), "Please update your app to take exam", Snackbar.LENGTH_LONG);
                    snack.setAction("Download", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorretix.cse.arkenstone.safe_v2"));
                            startActivity(intent);
                        }
                    });
                    snack.show();
                } else if (contents.containsKey("detail")) {
                    Snackbar.make(findViewById(R.id.login_activity), (String) contents.get("detail"), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(R.id.login_activity), response, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                String rc = responseCode.toString();
                Snackbar.make(findViewById(R.id.login_activity), "Problem while logging in through google login. RC- " + rc, Snackbar.LENGTH_LONG).show();

            }
        } else {
            Snackbar.make(findViewById(R.id.login_activity), "Problem while logging in through google login. RC- " + responseCode, Snackbar.LENGTH_LONG).show();


        }
    }

    /**
     * With a Google token known, the positive button reads Login and a prompt is appended;
     * example: detail 'Registered' becomes 'Registered. Press Login to continue'. Cancel forgets
     * the Google token and email.
     */
    void showRegistrationDialog(String detail) {
        String posBtnText = "Ok";
        String msg = detail;
        if (googleAccountId != null) {
            posBtnText = "Login";
            msg += ". Press Login to continue";
        }


        (new AlertDialog.Builder(this)).setTitle("Registration Successful")
                .setMessage(msg)
                .setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                googleAccountId = null;
                googleEmail = null;
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The Google result is checked on its own, then the other codes go through one chain: 124
     * requests permissions again, 125 shows the overlay dialog, and 15 records whether the VPN
     * request returned RESULT_OK, telling LocalVPNService when it did not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(">>>>>>>>>>>>>", "request code " + requestCode);
        if (requestCode == googleSignInRequestCode) {
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }

        if (requestCode == 124) {
            PermissionUtils.requestPermissions(this);
        } else if (requestCode == 125) {
            PermissionUtils.showOverlayDialog(this);
        } else if (requestCode == 15) {
            if (resultCode != RESULT_OK) {
                vpnGranted = false;
                LocalVPNService.onPermissionDenied(this);
            } else {
                vpnGranted = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty codes are only logged. While no base URL is resolved, the server whose suffix
     * ends the lowercased code is switched to, taking the first match in the map's iteration
     * order; example: 'QZ41GU' ends with 'gu'. A code with valid characters leads to the login
     * dialog; otherwise the scanner opens with it as the pending code.
     */
    @Override
    public void onQqcSelected(String qqc) {
        if (qqc == null || qqc.length() == 0) {
            Log.e("LoginPinACtivity", "QQC is null");
        } else {
            quickQuizCode = qqc;

                if(AppUtils.resolveBaseUrl()==null) {
                // resolve server from the code's suffix
                Map<String, String> serverList = AppUtils.getServerList();

                for (String sfx : serverList.keySet()) {
                    if (quickQuizCode.toLowerCase().endsWith(sfx)) {
                        AppUtils.switchServer(serverList.get(sfx), sfx);
                        updateSpiritFruitImage();
                        break;
                    }
                }
            }

            if (QuizCodeScanFragment.hasValidQqcChar(qqc)) {
                showQuizLoginDialog(quickQuizCode);
            } else {
                scanner_click(findViewById(R.id.scanner_button));
            }
        }


    }

    /**
     * An open scanner fragment is closed by the default handling. On the logged-out screen, two
     * presses less than ten whole seconds apart send the user to the home screen; when a token is
     * stored the activity just finishes.
     */
    @Override
    public void onBackPressed() {
        Fragment dialogFrag = (QuizCodeScanFragment) getSupportFragmentManager().findFragmentByTag("QRCODE");
        if (dialogFrag != null && dialogFrag.isVisible()) {
            // fragment is open. do not consume
            super.onBackPressed();
        } else if (PrefsManager.getStoredToken() == null) {
            // double tap to exit
            if (lastBackPressTime == null) {
                Toast.makeText(this, "Press one more time to exit.", Toast.LENGTH_SHORT).show();
                lastBackPressTime = Calendar.getInstance().getTime();
            } else {

                Date now = Calendar.getInstance().getTime();
                long diff = now.getTime() - lastBackPressTime.getTime();
                lastBackPressTime = now;

                // Integer division truncates: presses 9,900 ms apart give 9 and exit, while 10,500
                // ms give 10 and show the toast again, restarting the window from now.
                if (diff / 1000 < 10) {

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {

                    Toast.makeText(this, "Press one more time to exit.", Toast.LENGTH_SHORT).show();

                }
            }

        } else {
            finish();
        }

    }




    /**
     * Only login_btn is handled: the keyboard is hidden using the scroll view's window token, then
     * the form is checked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.activtiy_login_pin_scroll).getWindowToken(), 0);
                    Log.e("Mytag", "helllo reached here");
                    attemptLogin();
        }

    }

    /**
     * Sends again the ID token from the last successful Google sign-in.
     */
    public void retryGoogleLogin() {
        loginWithToken(googleAccountId);
    }

    /**
     * Checks the email, then the passcode, and sets the error on the first field that fails. The
     * passcode's last two characters, lowercased, pick the server URL from the list, except 'lo',
     * which keeps the currently resolved base URL. Example: 'pin42GU' gives 'gu'; a passcode of
     * two characters or fewer is rejected, and an unknown suffix shows Passcode incorrect. On
     * success the server is switched and anonymous sign-in starts with the raw field text.
     */
    public void attemptLogin() {

        if(tilEmailId.getEditText().getText().toString().length()==0){
            tilEmailId.setError("Enter your email id");
            return;
        }


        if(!isValidEmail(tilEmailId.getEditText().getText().toString())){
            tilEmailId.setError("Enter valid email id");
            return;
        }
        if(isValidEmail(tilEmailId.getEditText().getText().toString())){
            tilEmailId.setError(null);
        }
        String code = tilCode.getEditText().getText().toString();
        if (code.length() == 0) {
            tilCode.setError("Enter your passcode");
        } else if (code.length() <= 2) {
            tilCode.setError("Passcode incorrect");
        } else {
            // the last two characters of the passcode select the server
            String suff = code.substring(code.length() - 2).toLowerCase();
            Log.i("suffix", suff);

            String url = AppUtils.getServerList().get(suff);

            if (suff.equals("lo")) {
                url = AppUtils.resolveBaseUrl();
            }
            Log.e("hello", url+"hello");
            if (url == null || url.length() == 0) {
                // incorrect
                tilCode.setError("Passcode incorrect");
            } else {
                AppUtils.switchServer(url, suff);
                updateSpiritFruitImage();
                signInAnonymously(tilEmailId.getEditText().getText().toString(),tilCode.getEditText().getText().toString());
            }

        }
    }

    // show scanner
    @OnClick
    public void scanner_click(View view) {
tilEmailId.setError(null);
tilCode.setError(null);
        // Ignored while the scanner fragment is already visible. Otherwise a new fragment replaces
        // the fl container and joins the back stack, so back closes it. A pending quiz code is
        // handed over once and cleared here.
        Fragment dialogFrag = (QuizCodeScanFragment) getSupportFragmentManager().findFragmentByTag("QRCODE");
        if (dialogFrag != null && dialogFrag.isVisible()) {
            // fragment is open. do not process scanner click
        } else {

                        QuizCodeScanFragment f = new QuizCodeScanFragment();

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                        if (quickQuizCode != null) {
                            f.setPendingQqc(quickQuizCode);
                            quickQuizCode = null;
                        }
                        f.setListener(this);
                        ft.replace(R.id.fl, f, "QRCODE");
                        ft.addToBackStack(null);
                        ft.commit();

        }
    }


}
