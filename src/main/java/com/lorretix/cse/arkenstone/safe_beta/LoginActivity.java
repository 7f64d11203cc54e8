/*
 * Drives the login screen: it loads the list of organizations from the server, checks the typed
 * user ID and password, and signs the user in with those credentials or with a Google ID token.
 * Organization names map to server ids in a shared table. A background loader fills the table and
 * the credential login reads it, so a login attempt starts a reload while the table is empty. Both
 * sign-in paths store the returned token and profile through PrefsManager and PrefUtils, register
 * the user with QuizStateMachine and OfflineQuizStore, and then finish the activity. The activity
 * publishes itself in a static field between onStart and onStop so other code can ask for an
 * organization reload. On resume it also schedules the local VPN service and checks Play Services.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.SafeSpinner;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A login screen that offers login via user id/password or Google sign-in.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, StatusCallback{

    /**
     * Outcome of a credential login. LoginTask.doInBackground maps the HTTP reply to one of these
     * values, and onPostExecute turns it into a snackbar or a finished screen.
     */
    enum LoginResult {
        SUCCESS, WRONG_CREDENTIALS, NETWORK_ERROR, VERSION_ERROR
    }

    // UI references.
    private Group loginFormGroup;
    private View progressView;
    private EditText usernameField;
    private EditText passwordField;
    private SafeSpinner organizationSpinner;
    private ArrayAdapter<String> organizationAdapter;
    /**
     * Maps an organization's display name to its server id. It is a Hashtable, so the loader's
     * clear-and-fill on a background thread and the UI thread's reads go through synchronized
     * methods. It stays empty until the first successful load, and attemptLogin will not send a
     * request while it is empty.
     */
    private Map<String, String> organizationIds;
    /**
     * Created lazily by getTracker for the StatusCallback path; the two AsyncTasks make their own
     * TimeTracker instances instead.
     */
    private TimeTracker apiClient;
    /**
     * Kept so that a later loadOrganizations call can dismiss the indefinite no-network snackbar
     * before it shows another one.
     */
    private Snackbar networkSnackbar;
    /**
     * Non-null only while a credential login runs. attemptLogin returns early in that case, and
     * onPostExecute and onCancelled reset it so the next tap can start a new task.
     */
    private LoginTask loginTask = null;
    /**
     * Non-null only while OrganizationLoader runs, which makes loadOrganizations ignore repeat
     * calls; both of the loader's completion callbacks reset it.
     */
    private OrganizationLoader organizationTask = null;
    private TextInputLayout passwordLayout;
    /**
     * Organization name saved after the last successful login. onCreate reads it and
     * OrganizationLoader writes it into the spinner once the names arrive.
     */
    private String savedOrganization;
    /**
     * Follows the save-password checkbox. LoginTask.onPostExecute uses it to decide whether the
     * password or an empty string is persisted.
     */
    private Boolean savePassword = false;
    /**
     * Cleared when the VPN consent result (request code 15) is not RESULT_OK and set again when it
     * is. onResume schedules a VPN start only while this is true.
     */
    public boolean vpnEnabled =true;
    /**
     * Holds the started activity between onStart and onStop, and null otherwise. It is written,
     * and read for reloads, under the class lock; volatile lets isActive see the latest value from
     * any thread.
     */
    private static volatile LoginActivity sInstance;
    /**
     * Set when reloadOrganizations runs while no instance is started; onResume clears it and
     * performs the deferred load.
     */
    private static Boolean sPendingReload = false;
    /**
     * Time of the previous back press on the logged-out screen, used for the press-twice-to-exit
     * window; null until the first press.
     */
    Date lastBackPressTime = null;

    GoogleSignInClient googleSignInClient;
    /**
     * Request code used to launch the Google sign-in intent; onActivityResult sends results
     * carrying this code to handleGoogleSignInResult.
     */
    int googleSignInRequestCode=875;
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        QuizStateMachine.logInfo("Attempting login");

        // Only one login request runs at a time; a submit while LoginTask is still running is
        // ignored.
        if (loginTask != null) {
            return;
        }

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed first, so it is closed on every exit path below, including the
        // early returns.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        // With no connectivity a long snackbar is shown and nothing else happens. On a device
        // NetworkUtils.checkNetworkState can also stop the attempt, but emulators skip that second
        // check.
        if (!NetworkUtils.checkInternetAvailable()) {
            Snackbar.make(findViewById(R.id.login_activity),
                    "No network connection!", Snackbar.LENGTH_LONG).show();
            return;
        } else if (!AppUtils.isEmulator() && !NetworkUtils.checkNetworkState(this, true)) {
            return;
        }

        // If organizations aren't loaded, try to load them
        if (organizationIds.isEmpty()) {
            // An empty table means the organization list never loaded. A load is started and this
            // attempt ends, so the user must submit again after picking an organization.
            loadOrganizations();
            Snackbar.make(findViewById(R.id.login_activity),
                    "Select organization after they are loaded", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        String organizationName;
        String organizationId;
        try {
            // The spinner holds the display name and the id is looked up in organizationIds. A
            // name that is not in the table gives a null id, which is still handed to LoginTask.
            organizationName = organizationSpinner.getText().toString();
            // Store values at the time of the login attempt.
            organizationId = organizationIds.get(organizationName);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Snackbar.make(findViewById(R.id.login_activity),
                    "No Organization Selected!", Snackbar.LENGTH_LONG).show();
            return;
        }
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Both fields are checked in one pass. The user ID check runs last, so when both are empty
        // both show errors and focus lands on the user ID field.
        Boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check that a user ID was entered.
        if (username.isEmpty()) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }

        // A form error only moves focus; no progress view is shown and no task is started.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The task captures the values read here, so edits made while it runs do not change
            // the request that is sent.
            loginTask = new LoginTask(organizationName, organizationId, username, password);
            loginTask.execute((Void) null);
        }
    }

    /**
     * A result of 0 means Play Services are available. A problem the user can fix shows the
     * library's own error dialog with request code 123, and any other problem shows a short toast.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        123).show();
            } else {

                Toast.makeText(this, "Google Play Services error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getResult throws ApiException when the sign-in intent did not produce an account; the
     * progress view is then hidden and the status code is shown. On success the photo URL is
     * stored and the ID token is posted as JSON under "token_id" through
     * HttpClient.ServerRequestTask with the tag "google-signin". The reply arrives later in
     * onStatusResult, because this activity is passed in as the StatusCallback.
     */
    private void handleGoogleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i("LOGINGOOGLE", "Google sign-in account received");
            PrefsManager.setPhotoUrl(account.getPhotoUrl().toString());
            String url = AppConstants.getApiUrl()+"account/google-login/";

            Map<String, String> requestbody = new HashMap<>();
            requestbody.put("token_id",account.getIdToken());
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String jsonstring = gson.toJson(requestbody);
            new HttpClient.ServerRequestTask().execute(url,this,jsonstring,"google-signin");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            showProgress(false);
            Log.w("GoogleSIgnIN", "signInResult:failed code=" + e.getStatusCode());
            Snackbar.make(findViewById(R.id.login_activity),
                    "Problem while contacting google servers. RC-"+ e.getStatusCode() , Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * True only while an instance is between onStart and onStop.
     */
    public static Boolean isActive() {
        return sInstance != null;
    }

    private void loadOrganizations() {
        // Same single-task guard as attemptLogin; a load that is already running is not restarted.
        if (organizationTask != null) {
            return;
        }

        // Only one no-network snackbar is kept on screen at a time.
        if (networkSnackbar != null && networkSnackbar.isShown()) {
            networkSnackbar.dismiss();
        }

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        if (!NetworkUtils.checkInternetAvailable()) {
            // The snackbar stays until it is dismissed. Its Reload action goes through
            // reloadOrganizations, so a tap after the activity has stopped is deferred instead of
            // lost.
            networkSnackbar = Snackbar.make(findViewById(R.id.login_activity),
                    "No network connection!", Snackbar.LENGTH_INDEFINITE);
            networkSnackbar.setAction("Reload", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkSnackbar.dismiss();
                    reloadOrganizations();
                }
            });
            networkSnackbar.show();

            return;
        } else if (!AppUtils.isEmulator() && !NetworkUtils.checkNetworkState(this, true)) {
            return;
        }

        // Progress covers the form until OrganizationLoader finishes or is cancelled.
        showProgress(true);
        organizationTask = new OrganizationLoader();
        organizationTask.execute((Void) null);
    }

    /**
     * Static entry point for other code. With no started instance the request is parked in
     * sPendingReload for the next onResume; otherwise the started instance loads at once. The
     * class lock is the same one onStart and onStop use, so the instance cannot be cleared between
     * the null check and the call.
     */
    public static void reloadOrganizations() {
        synchronized (LoginActivity.class) {
            if (sInstance == null) {
                sPendingReload = true;
            } else {
                sInstance.loadOrganizations();
            }
        }
    }
    /**
     * Asynchronous task to fetch organization names from server.
     */
    public class OrganizationLoader extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned inline in doInBackground when the request is made.
         */
        private TimeTracker client;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Repeats the showProgress(true) call already made in loadOrganizations; calling it
            // twice leaves the same screen state.
            showProgress(true);
        }


        @Override
        protected final Boolean doInBackground(Void... params) {
            // POST with a null body. No reply or any non-200 status ends in false, and the
            // response is closed on every path.
            Response response = HttpClient.postAuthenticated(
                    AppConstants.getApiUrl() + "organization/list/", null, client = new TimeTracker());
            if (response != null && response.code() == 200 ) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // The expected reply is an object whose "results" key holds a list of objects with
                // "name" and "id". For example, results [{name A, id 7}] stores A mapped to 7.
                Type type = new com.google.gson.reflect.TypeToken<Map<String, ArrayList<Map<String, String>>>>() {
                }.getType();

                try {
                    Map<String, ArrayList<Map<String, String>>> result = gson.fromJson(response.body().string().trim(), type);
                    response.close();

                    // No organization IDs found
                    if (!result.containsKey("results")) {
                        // A reply without "results" returns false and leaves the previous table
                        // untouched.
                        return false;
                    }

                    ArrayList<Map<String, String>> organizations = result.get("results");
                    // The table is cleared only after a usable reply and then refilled. If a name
                    // appears twice, the later id overwrites the earlier one.
                    organizationIds.clear();
                    for (Map<String,String> org: organizations ) {
                        organizationIds.put(org.get("name"), org.get("id"));
                    }

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logException(Logger.getCallerLocation(), e);
                }

                // Reached only after reading the body threw an IOException.
                response.close();
            } else if (response != null) {
                response.close();
            }
            return false;
        }

        @Override
        protected final void onPostExecute(final Boolean success) {
            // Cleared first, so a later loadOrganizations call is allowed whatever the outcome.
            organizationTask = null;
            super.onPostExecute(success);

            if (success) {
                organizationAdapter.clear();
                // Hashtable key order is unspecified, so the adapter's order can differ from the
                // order of the server's list.
                organizationAdapter.addAll(organizationIds.keySet());
                organizationAdapter.notifyDataSetChanged();
                // Restores the organization from the last successful login, or an empty string if
                // none was saved.
                organizationSpinner.setText(savedOrganization);
            } else {
                Snackbar.make(findViewById(R.id.login_activity),
                        "Cannot load organizations. Network not available.", Snackbar.LENGTH_LONG).show();
                // On failure the form comes back with a long snackbar, and organizationIds keeps
                // whatever it held before.
                showProgress(false);
                return;
            }
            showProgress(false);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // A cancelled load clears the guard and hides progress, the same as a failure but
            // without a snackbar.
            organizationTask = null;
            showProgress(false);
        }
    }

    /***
     * Starts google login activity
     */
    private void startGoogleSignIn() {
        // Signs out of any cached Google account and calls PrefsManager.removePref with null
        // before it launches the sign-in intent. The result comes back through onActivityResult
        // with googleSignInRequestCode.
        signOutGoogle();
        PrefsManager.removePref(null);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, googleSignInRequestCode);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, LoginResult> {

        private final String organizationName;
        private final String organizationId;
        private final String username;
        private final String password;
        /**
         * Assigned inline when the login request is made.
         */
        private TimeTracker client;

        LoginTask(String organizationName, String organizationId,
                  String username, String password) {
            this.organizationName = organizationName;
            this.organizationId = organizationId;
            this.username = username;
            this.password = password;
        }

        @Override
        protected final LoginResult doInBackground(Void... params) {
            // Try to log in the user
            Map<String, String> requestbody = new HashMap<>();
            // The request carries the organization id rather than its display name, plus a fixed
            // app version string that the 422 and 400 branches below can report as a version
            // error.
            requestbody.put("organization", organizationId);
            requestbody.put("username", username);
            requestbody.put("password", password);
            requestbody.put("version", "a2.9.39");
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String requestString = gson.toJson(requestbody);
            final Response response = HttpClient.postAuthenticated(
                    AppConstants.getApiUrl() + "account/login/", requestString, client = new TimeTracker());
            final Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {
            }.getType();

            // Status mapping: no reply gives NETWORK_ERROR, 422 gives VERSION_ERROR, 400 gives
            // VERSION_ERROR or WRONG_CREDENTIALS depending on the body, and any other non-200
            // gives NETWORK_ERROR. Only a 200 reaches the token check.
            if (response == null) {
                return LoginResult.NETWORK_ERROR;
            } else if (response.code() == 422){
                return LoginResult.VERSION_ERROR;
            } else if (response.code() == 400) {
                try {
                    Map<String, String> result = gson.fromJson(response.body().string().trim(), type);
                    // A 400 counts as a version error only when "detail" equals "Invalid app
                    // version" exactly. Any other body, or one that fails to parse, counts as
                    // wrong credentials.
                    if (result.get("detail") != null && result.get("detail").equals("Invalid app version")){
                        response.close();
                        return LoginResult.VERSION_ERROR;
                    }
                    response.close();
                    return LoginResult.WRONG_CREDENTIALS;
                } catch (com.google.gson.JsonSyntaxException | IOException e) {
                    response.close();
                    return LoginResult.WRONG_CREDENTIALS;
                }
            } else if (response.code() != 200 ) {
                response.close();
                return LoginResult.NETWORK_ERROR;
            }

            // Read in contents of reponse to string, and parse it as a JSON object
            try {

                // Parsed as Map<String, Object> because the reply mixes strings with the boolean
                // isInstructor. Gson returns JSON strings as String and JSON booleans as Boolean,
                // which matches the casts below.
                Type type1 = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType();

                Map<String, Object> result = gson.fromJson(response.body().string().trim(), type1);

                // Credentials are correct
                if (result.containsKey("token")) {
                    // Store login information
                    PrefUtils.setUserId((String) result.get("id"));
                    // Every profile field is stored before SUCCESS is returned, so onPostExecute
                    // can read the session key back from PrefsManager.
                    PrefsManager.removePref((String) result.get("token"));
                    PrefsManager.setUsername((String) result.get("username"));
                    PrefsManager.setSessionKey((String) result.get("name"));
                    PrefsManager.setRollNumber((String) result.get("rollno"));
                    // The stored organization is the display name chosen in the spinner, not the
                    // id that was sent.
                    PrefsManager.setSelectedOrganisation(organizationName);
                    // A missing isInstructor key stores false.
                    if(result.containsKey("isInstructor")){
                        PrefsManager.setInstructorFlag((Boolean) result.get("isInstructor"));
                    }else{
                        PrefsManager.setInstructorFlag(false);
                    }
                    response.close();
                    return LoginResult.SUCCESS;
                } else {
                    // A 200 reply without a token counts as wrong credentials.
                    response.close();
                    return LoginResult.WRONG_CREDENTIALS;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logException(Logger.getCallerLocation(), e);
            }
            response.close();
            // Reached only when reading the body threw an IOException.
            return LoginResult.NETWORK_ERROR;
        }


        @Override
        protected final void onPostExecute(final LoginResult result) {
            // Reset before any branch runs, so a failed attempt can be retried.
            loginTask = null;
            showProgress(false);

            // Each failure shows a snackbar and returns, leaving the form with the values that
            // were entered.
            if (result == LoginResult.NETWORK_ERROR) {
                Snackbar.make(findViewById(R.id.login_activity),
                        "Could not connect to server! \n Please check your internet connection", Snackbar.LENGTH_LONG).show();
                return;
            } else if (result == LoginResult.WRONG_CREDENTIALS) {
                Snackbar.make(findViewById(R.id.login_activity),
                        "Please check your credentials and try again.", Snackbar.LENGTH_LONG).show();
                return;
            } else if (result == LoginResult.VERSION_ERROR) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.login_activity),
                        "Please update your app to take exam", Snackbar.LENGTH_LONG);
                // The Download action opens the app's store listing through an ACTION_VIEW intent.
                snackbar.setAction("Download", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.lorretix.cse.arkenstone.safe_v2"));
                        startActivity(i);
                    }
                });
                snackbar.show();

                return;
            } else {
                // Store the old login information
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
                sp.edit().putString("username", username).apply();
                sp.edit().putString("organization", organizationName).apply();
                if (savePassword){
                    sp.edit().putString("password", password).apply();
                }else{
                    sp.edit().putString("password","").apply();
                }
            }

            // Registers the logged-in user with the quiz state machine and the offline store,
            // using the session key that doInBackground just stored.
            QuizStateMachine.setUserId(username);
            // Save user details in offline store
            OfflineQuizStore.saveUser(username, PrefsManager.getSessionKey(), organizationName);
            if(!PrefUtils.wasLoggedInOnce()){
                PrefUtils.setLoggedInAtLeastOnce(true);
            }
            // Turned off before finishing; only the text watcher turns it back on, once the field
            // is cleared.
            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            // The screen finishes only after all of the state above has been stored.
            finish();
        }

        @Override
        protected final void onCancelled() {
            // A cancelled login clears the guard and brings the form back without a message.
            loginTask = null;
            showProgress(false);
        }
    }

    /***
     * Starts the login activity for a result, optionally finishing the caller
     */
    public static void start(AppCompatActivity context, boolean finish) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Launched for a result with request code 7878. When finish is true the caller is finished
        // right afterwards, so it is no longer on the back stack.
        context.startActivityForResult(intent,7878);
        if (finish) {
            context.finish();
        }
    }

    /**
     * Starts the VPN service after a short delay.
     */
    private void scheduleVpnStart(){
        // A Handler created this way binds to the calling thread's looper, which is the main
        // thread when called from onResume, and the check runs one second later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The service is started, with the application context, only when
                // LocalVPNService.canStart allows it.
                if(LocalVPNService.canStart(LoginActivity.this,false)){
                    LocalVPNService.startVpn(getApplicationContext());
                }

            }
        },1000);
    }

    /**
     * StatusCallback result for the Google login request. A 200 reply with a token stores the same
     * profile fields as LoginTask. It differs in two ways: the organization comes from the reply,
     * and the offline user is recorded with the fixed organization "Demo". It then finishes the
     * activity. A 200 without a token, or one that fails to parse, leaves the screen as it was,
     * with only the progress view hidden.
     */
    @Override
    public final void onStatusResult(String apiEndpoint, String response, Integer statusCode) {
        // Progress is hidden first, so it ends on every branch.
        showProgress(false);
        if(statusCode != null && statusCode == 200){
            com.google.gson.Gson gson = new com.google.gson.Gson();

            try {
                Map<String, Object> result = gson.fromJson(response, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());

                // Credentials are correct
                if (result.containsKey("token")) {
                    // Store login information
                    PrefUtils.setUserId((String) result.get("id"));
                    PrefsManager.removePref((String) result.get("token"));
                    PrefsManager.setUsername((String) result.get("username"));
                    PrefsManager.setRollNumber((String) result.get("rollno"));
                    PrefsManager.setSessionKey((String) result.get("name"));
                    PrefsManager.setSelectedOrganisation((String) result.get("organisation"));

                    if(result.containsKey("isInstructor")){
                        PrefsManager.setInstructorFlag((Boolean) result.get("isInstructor"));
                    }else{
                        PrefsManager.setInstructorFlag(false);
                    }

                    QuizStateMachine.setUserId((String) result.get("username"));
                    OfflineQuizStore.saveUser((String) result.get("username"), PrefsManager.getSessionKey(), "Demo");
                    if(!PrefUtils.wasLoggedInOnce()){
                        PrefUtils.setLoggedInAtLeastOnce(true);
                    }
                    finish();
                }
            } catch (Exception e) {
                // Parse or cast failures on a 200 reply are only printed.
                e.printStackTrace();
            }
        } else if  (statusCode != null && statusCode == 400) {
            // A 400 whose "detail" equals "Invalid app version" offers the store download. Any
            // other 400 body is shown word for word in a snackbar, and JSON that fails to parse
            // shows the status code instead.
            try {
                Map<String, Object> result = new com.google.gson.Gson().fromJson(response, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());
                if (result.get("detail") != null && result.get("detail").equals("Invalid app version")){
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.login_activity),
                            "Please update your app to take exam", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Download", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.lorretix.cse.arkenstone.safe_v2"));
                            startActivity(i);
                        }
                    });
                    snackbar.show();
                } else {
                    Snackbar.make(findViewById(R.id.login_activity),
                            response, Snackbar.LENGTH_LONG).show();
                    return;
                }

            } catch (Exception e) {
                String code = statusCode.toString();
                Snackbar.make(findViewById(R.id.login_activity),
                        "Problem while logging in through google login. RC- " + code, Snackbar.LENGTH_LONG).show();
            }

        } else {
            // No status code means no reply came back, and the message shows "Server did not
            // respond" in place of the code; a 500, for example, reads RC- 500.
            String code = "Server did not respond";
            if(statusCode!=null){
                code = statusCode.toString();
            }
            Snackbar.make(findViewById(R.id.login_activity),
                    "Problem while logging in through google login. RC- "+ code , Snackbar.LENGTH_LONG).show();
        }
    }
    /***
     * Sets up google sign in
     */
    public void setupGoogleSignIn(){

        // Requests an ID token for the client id in R.string.google_login_key, and
        // handleGoogleSignInResult forwards that token to the server. Clicks on the Google button
        // then go to this activity's onClick.
        signOutGoogle();
        // Request an ID token and the email address on top of the default sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_login_key))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        findViewById(R.id.google_sign_in).setOnClickListener(this);

    }


    /***
     * Signout from google
     */
    private void signOutGoogle() {
        // Builds a client with default options only to sign out. The completion listener does
        // nothing, so callers go on without waiting for sign-out to finish.
        GoogleSignIn.getClient(this,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
                .signOut()
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    }
                });
    }


    @Override
    public TimeTracker getTracker() {
        // Created on first use and reused after that.
        if(apiClient==null){
            apiClient = new TimeTracker();
        }
        return apiClient;
    }

    /***
     * Handles results of permission, VPN and Google sign-in requests
     */
    @Override
    final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 124 and 125 repeat the permission request or show the overlay dialog through
        // PermissionUtils; 15 records the VPN consent result.
        if (requestCode == 124) {
            PermissionUtils.requestPermissions(this);
        } else if (requestCode == 125) {
            PermissionUtils.showOverlayDialog(this);
        } else if (requestCode == 15) {
            if (resultCode != RESULT_OK) {
                vpnEnabled =false;
                LocalVPNService.handleVpnDenied(this);
            } else {
                vpnEnabled =true;
            }
        }
        // Checked separately from the chain above, so a Google result is handled whatever those
        // branches did.
        if(requestCode == googleSignInRequestCode){
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /***
     * Perform looping back to home screen on back press
     */
    @Override
    public void onBackPressed() {
            // With no stored token, back must be pressed twice within the window to leave for the
            // home screen. With a token the screen just finishes.
            if (PrefsManager.getStoredToken()==null){
                if(lastBackPressTime==null){
                    Toast.makeText(this, "Press one more time to exit.", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = Calendar.getInstance().getTime();
                }else{
                    Date currTime = Calendar.getInstance().getTime();
                    long elapsed = currTime.getTime() - lastBackPressTime.getTime();
                    lastBackPressTime = currTime;
                    // Integer division: a gap of 9,800 ms gives 9 and leaves, while 10,200 ms
                    // gives 10 and only shows the toast again. Every press restarts the window
                    // from its own time.
                    if(elapsed/1000 < 10){
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {

                        Toast.makeText(this, "Press one more time to exit.", Toast.LENGTH_SHORT).show();
                    }
                }
            }else {
                this.finish();
            }
    }

    @Override
    public void onClick(View view) {
        // Progress is shown after the sign-in intent is launched; handleGoogleSignInResult or
        // onStatusResult hides it again.
        if(view.getId()==R.id.google_sign_in){
            startGoogleSignIn();
            showProgress(true);
        }
    }

    /***
     * Create activity for login
     */
    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets landscape is set before the layout is inflated.
        if(AppUtils.isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_login);

        // Hide keyboard when touching outside text field
        AppUtils.setupHideKeyboardOnTouch(findViewById(R.id.login_activity), this);

        // Set up the login form.
        organizationSpinner = findViewById(R.id.organization_spinner);
        usernameField = findViewById(R.id.userid);
        passwordField = findViewById(R.id.password);
        passwordLayout = findViewById(R.id.til_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The IME action R.id.login or an Enter key (IME_NULL) submits the form, the same
                // as the sign-in button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        CheckBox checkBox = findViewById(R.id.save_password);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                savePassword = isChecked;
            }
        });
        // Ticked after the listener is attached, so a state change here also updates savePassword.
        checkBox.setChecked(true);

        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        // Tints the button background with a fixed color using MULTIPLY.
        signInButton.getBackground().setColorFilter(Color.parseColor("#4169E1"), PorterDuff.Mode.MULTIPLY);
        signInButton.setTextColor(Color.WHITE);

        TextView forgotPasswordText = findViewById(R.id.tv_forgot_password);
        forgotPasswordText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password-reset page under AppConstants.getRootUrl() in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getRootUrl()+"account/password_reset/"));
                startActivity(i);
            }
        });

        loginFormGroup = findViewById(R.id.email_login_form);
        progressView = findViewById(R.id.login_progress);

        // Array Adapter for organization spinner
        organizationAdapter = SafeSpinner.createItemAdapter(this);
        // Created before loadOrganizations runs below, because the loader fills this table and
        // attemptLogin and the picker read it.
        organizationIds = new Hashtable<>();
        organizationSpinner.setAdapter(organizationAdapter);
        // Opens a picker listing the names loaded so far, and the chosen name becomes the spinner
        // text that attemptLogin looks up. The list is passed both to newInstance and to the
        // dialog's static field, and each tap replaces the static selection listener.
        organizationSpinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                ArrayList<String> demoOrgList = new ArrayList<>(organizationIds.keySet());
                DialogFragment newFragment = OrganisationPickerDialog.newInstance("Institute", demoOrgList);
                newFragment.onAttach(getApplicationContext());
                OrganisationPickerDialog.organisationList = demoOrgList;
                OrganisationPickerDialog.setSelectionListener(new OrganisationPickerDialog.OrganisationSelectionListener() {
                    @Override
                    public void onOrganisationSelected(String organisation) {
                        organizationSpinner.setText(organisation);
                    }
                });
                newFragment.show(fm, "fragment_edit_name");
            }
        });

        // Set version and last updated text
        ((TextView) findViewById(R.id.tv_version_name)).setText("a2.9.39".replace("a", ""));
        // Formats a fixed millisecond timestamp as day, short month and year for the last-updated
        // label.
        CharSequence last_updated = DateFormat.format("dd MMM, yyyy", new Date(1696689617970L));
        ((TextView) findViewById(R.id.tv_last_updated)).setText(last_updated);


        // Initializes the URL to send http requests
        HttpClient.initServerUrl(this);
        PrefsManager.removePref(null);

        // Load organizations
        loadOrganizations();

        // Create a settings button which will take you to settings page
        ImageView settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
            }
        });

        // Read after loadOrganizations has started. The loader's onPostExecute runs on the main
        // thread only after onCreate returns, so savedOrganization is set before it is used.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        savedOrganization = sp.getString("organization", "");
        String oldUsername = sp.getString("username", "");
        String oldPassword = sp.getString("password","");
        // A saved user ID fills its field and moves focus to the password. If a password was saved
        // too, it fills that field, turns off the visibility toggle so the stored text cannot be
        // revealed, and moves focus to the sign-in button.
        if (!"".equals(oldUsername)) {
            usernameField.setText(oldUsername);
            passwordField.requestFocus();
            if (!"".equals(oldPassword)) {
                passwordLayout.setPasswordVisibilityToggleEnabled(false);
                passwordField.setText(oldPassword);
                checkBox.setChecked(true);
                signInButton.setFocusable(true);
                signInButton.requestFocus();
            }
        }
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is emptied the toggle comes back, so only a newly typed password
                // can be shown.
                if (s.length()==0 && !passwordLayout.isPasswordVisibilityToggleEnabled()) {
                        passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });

        // Asks for permissions on every create; the results come back in
        // onRequestPermissionsResult.
        PermissionUtils.requestPermissions(this);


        // When logFloatingApps returns true, a warning snackbar is shown.
        if (AppUtils.logFloatingApps()) {
            Snackbar.make(findViewById(R.id.login_activity),
                    R.string.floating_apps_detected, Snackbar.LENGTH_LONG).show();
        }

        QuizStateMachine.startSyncWork();

        // set up google login
        setupGoogleSignIn();
        }
    /**
     * Shows the progress UI and hides the login form.
     */
    public final void showProgress(final Boolean show) {
        // Swaps the form and the progress view with fades that last the platform's short animation
        // time. The form is hidden at once when progress is shown and made visible at once when
        // progress is hidden. The progress view does the opposite, and each end listener sets the
        // same visibility again.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (show) {
            loginFormGroup.setVisibility(View.GONE);
            loginFormGroup.animate().setDuration(shortAnimTime).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginFormGroup.setVisibility(View.GONE);
                        }
                    });
        } else {
            loginFormGroup.animate().setDuration(shortAnimTime).alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginFormGroup.setVisibility(View.VISIBLE);
                        }
                    });
            loginFormGroup.setVisibility(View.VISIBLE);

        }

        if (show) {
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            progressView.setVisibility(View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(View.GONE);
                        }
                    });
    }
    }

    @Override
    final public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only results for request code 123 are handled. Each denied permission shows the
        // rationale dialog, or the permanently-denied dialog when the system will no longer show a
        // rationale. The overlay dialog is shown only when no entry in grantResults was denied.
        if (requestCode == 123) {
            Boolean all_permissions_granted = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    all_permissions_granted = true;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                        PermissionUtils.showRationaleDialog(this);
                    } else {
                        PermissionUtils.showPermanentlyDeniedDialog(this);
                    }
                }
            }
            if (!all_permissions_granted) {
                PermissionUtils.showOverlayDialog(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /***
     * Schedules the VPN start if it is inactive, checks Play Services and
     * reloads organizations if a reload is pending
     */
    @Override
    final protected void onResume() {
        super.onResume();
        // A VPN start is scheduled only when no VPN is active and consent was not refused.
        if(!LocalVPNService.isVpnActive(this)){
            if(vpnEnabled) {
                scheduleVpnStart();
            }
        }
        // Play Services are checked again on every resume, so a problem fixed in the error dialog
        // is noticed on return.
        checkPlayServices();

        // Reset the user id
        QuizStateMachine.setUserId(null);

        // Performs a reload that was requested while the activity was stopped.
        if (sPendingReload) {
            sPendingReload = false;
            loadOrganizations();
        }
    }

    /***
     * Runs on activity start
     */
    @Override
    final protected void onStart() {
        super.onStart();
        synchronized (LoginActivity.class) {
            // Published under the same lock that reloadOrganizations uses.
            sInstance = this;
        }
    }

    /***
     * Stops activity
     */
    @Override
    final protected void onStop() {
        super.onStop();
        synchronized (LoginActivity.class) {
            // Cleared on stop, so reloads requested after this point wait in sPendingReload.
            sInstance = null;
        }
    }
}
