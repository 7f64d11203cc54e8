/*
 * Main screen of the app: a navigation drawer and a set of buttons lead to the quiz, attendance,
 * course, submission and instructor screens. Most of these check for a stored token first; without
 * one they show a login prompt and open LoginPinActivity. onCreate migrates the stored app version
 * and server URL before it sets up HttpClient, then builds the toolbar and drawer, creates the
 * shared sync progress dialog and registers the sync listeners. onStart and onResume refresh the
 * login views, start any pending attendance upload and request permissions. The sync and upload
 * actions show the progress dialog, and onSyncResult or the pending upload callback closes it.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.lorretix.cse.arkenstone.safe_beta.LoginPinActivity;
import com.lorretix.cse.arkenstone.safe_beta.PreviousSubmissionGroupActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceCallback;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceManager;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceMarkRequest;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.CourseSelectionActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.AddCourseActivity;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUploadListActivity;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.InstructorProfileActivity;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ImagePasscodeActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizStatusActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class EntryActivity extends AppCompatActivity {

    @BindView(R.id.tv_logged_in_user)
    TextView loggedInUserTv;
    @BindView(R.id.tv_login_logout)
    TextView login_logout_tv;
    private DrawerLayout drawerLayout;
    @BindView(R.id.overlay)
    View overlay;
    @BindView(R.id.activity_progress)
    ProgressBar mActivityProgress;
    /**
     * Holds the last toast shown by showToast, so the next call can cancel it before it shows a
     * new one.
     */
    Toast toast;
    NavigationView navigationView;
    /**
     * Created once by registerSyncReceivers; its callback passes result codes to onSyncResult.
     */
    private CallbackResultReceiver syncResultReceiver;
    /**
     * One progress dialog shared by the quiz sync dialog, the pending upload check and
     * onSyncResult. It must exist before onStart runs, which is why onCreate creates it.
     */
    private ProgressDialog syncProgressDialog;
    /**
     * Set to 0 when no token was stored at onCreate, and to 1 when one was.
     */
    private int loginState;

    /**
     * Receives local broadcasts on the sync_status_filter action. A missing sync_status_extra
     * reads as 0, so it is reported as a failed sync.
     */
    private BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("sync_status_extra", 0);
            onSyncResult(context, status);
        }
    };

    /**
     * Registers the broadcast receiver on every call but builds the result receiver only once;
     * later calls keep the existing one and its callback.
     */
    private void registerSyncReceivers(final Context context) {
        IntentFilter filter = new IntentFilter("sync_status_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filter);
        if (syncResultReceiver != null)
            return;
        syncResultReceiver = new CallbackResultReceiver(new Handler());
        syncResultReceiver.setCallback(new ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                onSyncResult(context, resultCode);
            }
        });

    }

    /**
     * Builds a Google sign-in client that requests email and signs it out. The completion listener
     * is empty, so the outcome is not checked.
     */
    private void signInWithGoogle() {
        GoogleSignInClient signIn = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());

        signIn.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Opens the login screen when no login has ever been recorded, then reads the flag again and
     * returns it.
     */
    private boolean ensureLoggedIn() {
        boolean loggedIn = PrefUtils.wasLoggedInOnce();
        if (!loggedIn) {
            LoginPinActivity.startLoginPinActivity(this, false);
            loggedIn = PrefUtils.wasLoggedInOnce();
        }
        return loggedIn;
    }


    /**
     * Shows the fixed version string through the version_in_title format.
     */
    private void showAppVersion() {
        TextView versionTv = (TextView) findViewById(R.id.tv_version);
        versionTv.setText(getString(R.string.version_in_title, "2.9.39"));
    }


    /**
     * Does its work in the constructor. With a current user whose id is non-empty and who has
     * attendance pending, it shows the shared progress dialog and passes itself to
     * AttendanceManager.uploadPending. Only onSubmitFinished acts on the callbacks: it shows the
     * message and closes the dialog.
     */
    private class PendingUploadListener implements AttendanceCallback {

        PendingUploadListener() {

            // With no current user there is nothing to check, and the getUserId call below would
            // otherwise run on null.
            if (OfflineQuizStore.getCurrentUser() == null) {
                return;
            }
            String username = OfflineQuizStore.getCurrentUser().getUserId();
            if (username != null && !username.isEmpty()) {
                if (PrefUtils.hasAttendancePending(username)) {
                    syncProgressDialog.setMessage(getString(R.string.upload_pending_message, username));
                    syncProgressDialog.show();
                    AttendanceManager.getInstance().uploadPending(this);
                }
            }
        }

        @Override
        public void onProgress(int percentage, String message) {
        }

        @Override
        public void onMarked(AttendanceMarkRequest client) {
        }

        @Override
        public void onSubmitFinished(SubmitResult value, String message) {
            showToast(message);
            syncProgressDialog.dismiss();
        }
    }

    /**
     * Passes the options bundle, which may be null, straight to FailedUploadListActivity.
     */
    private void openFailedUploads(Bundle options) {
        FailedUploadListActivity.start(this, options);
    }

    /**
     * When a login was ever recorded, shows the current user's id and copies it to PrefsManager's
     * username, and copies the user name to its session key. This branch reads
     * OfflineQuizStore.getCurrentUser without a null check, so it expects a current user whenever
     * the flag is set. Otherwise it shows placeholder text and the login label.
     */
    private void updateLoginViews() {
        if (PrefUtils.wasLoggedInOnce()) {
            loggedInUserTv.setText(OfflineQuizStore.getCurrentUser().getUserId());
            PrefsManager.setUsername(OfflineQuizStore.getCurrentUser().getUserId());
            PrefsManager.setSessionKey(OfflineQuizStore.getCurrentUser().getUserName());
            login_logout_tv.setText(getResources().getString(R.string.logout_text));
        } else {
            loggedInUserTv.setText(getResources().getString(R.string.username_none));
            login_logout_tv.setText(getResources().getString(R.string.login_text));
        }
    }

    private void rateApp() {

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Code 1 shows the success toast and code 0 the failure toast; any other code shows nothing.
     * The shared progress dialog is dismissed for every code.
     */
    private void onSyncResult(final Context context, int resultCode) {
        Log.d(getLocalClassName(), "sync result received");
        switch (resultCode) {
            case 0:
                Toast.makeText(context, R.string.sync_failed, Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(context, R.string.sync_success, Toast.LENGTH_LONG).show();

        }
        syncProgressDialog.dismiss();
    }

    /**
     * Shows or hides the full-screen overlay together with an indeterminate progress bar; onStop
     * always hides them.
     */
    public void showProgress(Boolean show) {
        if (show) {
            overlay.setVisibility(View.VISIBLE);
            mActivityProgress.setVisibility(View.VISIBLE);
            mActivityProgress.setIndeterminate(true);
            mActivityProgress.animate();
        } else {
            overlay.setVisibility(View.GONE);
            mActivityProgress.setVisibility(View.GONE);
        }
    }


    /**
     * The dialog cannot be cancelled by tapping outside it, so only its buttons close it.
     */
    public void showSyncQuizzesDialog(int resId, final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.sync_quizzes)
                .setPositiveButton(R.string.bt_sync_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog opened here is closed only by onSyncResult. No
                        // result receiver is passed to the sync service.
                        syncProgressDialog.setMessage(getString(R.string.syncing_quizzes));
                        syncProgressDialog.show();
                        QuizZipSyncIntentService.startForegroundSync(context, null);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Cancels any toast still on screen, so repeated messages replace each other instead of
     * queuing.
     */
    public void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Without a stored token, prompts for login. An instructor goes to InstructorProfileActivity
     * and anyone else to MarkAttendanceActivity with ATTENDANCE_VIEW set to false. The view
     * argument is not read.
     */
    @OnClick
    public void launchAttendanceModule(View view) {
        if (PrefsManager.getStoredToken() == null) {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
        else {
            if (PrefsManager.refreshInstructorFlag()) {
                Intent i = new Intent(getApplicationContext(), InstructorProfileActivity.class);
                startActivity(i);
            } else {
                Intent intent = new Intent(this, MarkAttendanceActivity.class);
                intent.putExtra("ATTENDANCE_VIEW", false);
                startActivity(intent);
            }
        }
    }

    /**
     * Request code 124 runs the permission request again, 125 shows the overlay dialog, and 7878
     * checks the token again and sends the user to login if it is still missing. All codes,
     * handled or not, are then passed to the superclass.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 124) {
            PermissionUtils.requestPermissions(this);
        } else if (requestCode == 125) {
            PermissionUtils.showOverlayDialog(this);
        } else if (requestCode == 7878) {
            if (PrefsManager.getStoredToken() == null) {
                showToast(getString(R.string.login_first));
                LoginPinActivity.startLoginPinActivity(this, false);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens AddCourseActivity for a user with a token; without one, prompts and opens login.
     */
    @OnClick
    public void onAddCourse() {
        if (PrefsManager.getStoredToken() != null) {
            AddCourseActivity.start(this, false);
        } else {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login);
        ButterKnife.bind(this);

        // A stored app_version that is missing (-1) or below 149 is raised to 149 and server_url
        // is reset to base_url. For example, a stored 140 becomes 149 with the URL reset, while
        // 150 leaves both untouched. Any exception is swallowed so startup continues.
        try {
            int version = PrefUtils.getInt2("app_version", -1);
            if (version != -1) {
                if (version < 149) {
                    PrefUtils.saveInt("app_version", 149);
                    PrefUtils.saveString("server_url", getString(R.string.base_url));
                }
            } else {
                PrefUtils.saveInt("app_version", 149);
                PrefUtils.saveString("server_url", getString(R.string.base_url));
            }
        } catch (Exception ignored){

        }
        // Runs after the migration, so HttpClient reads the server URL after any reset.
        HttpClient.initServerUrl(this) ;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button is shown as a menu icon; onOptionsItemSelected opens the drawer when it
        // is pressed.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        setTitle("");
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The instructions dialog appears on every creation until pref_show_instructions is false;
        // the preference defaults to true.
        boolean showInstructions = sharedPrefs.getBoolean(
                "pref_show_instructions", true);
        if (showInstructions) {
            AppUtils.showInstructionsDialog(this);
        }
        if (PrefsManager.getStoredToken() == null) {
            loginState = 0;
        } else {
            loginState = 1;
        }
        showAppVersion();

        // Created before the sync receivers are registered and before the first onStart, because
        // both may show or dismiss it.
        syncProgressDialog = new ProgressDialog(this);
        //if we are not logged in we should launch LoginPinActivity
        ensureLoggedIn();
        registerSyncReceivers(this);
        // Resets the background sync alarm each time the activity is created.
        SyncAlarmReceiver.resetAlarm(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setCheckedItem(R.id.mainscreen);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        int id = menuItem.getItemId();

                        // Both attendance items run the same handler, and that handler ignores the
                        // view passed to it.
                        if (id == R.id.nav_mark_attendance) {
                            launchAttendanceModule(menuItem.getActionView());
                        } else if (id == R.id.nav_view_attendance) {
                            launchAttendanceModule(menuItem.getActionView());
                        } else if (id == R.id.nav_take_quiz) {
                            onGiveOnlineQuiz();
                        } else if (id == R.id.nav_previous_submission) {
                            onPrevSubmission();
                        } else if (id == R.id.nav_pending_submission) {
                            onPendingSubmission();
                        } else if (id == R.id.nav_add_course) {
                            onAddCourse();
                        } else if (id == R.id.nav_rating) {
                            rateApp();
                        }
                        // Every selection closes the drawer and returns true, so the item is shown
                        // as selected.
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * With a token, offers a foreground quiz sync; otherwise prompts and opens login.
     */
    @OnClick
    public void onDownloadQuiz() {
        if (PrefsManager.getStoredToken() == null) {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
        else {
            this.showSyncQuizzesDialog(R.string.dialog_not_yet_synced, this);
        }
    }

    @OnClick
    public void onExitpassClick() {
        QuizStatusActivity.start(this);
    }

    @OnClick
    public void onGiveOnlineQuiz() {
        if (PrefsManager.getStoredToken() != null) {
            CourseSelectionActivity.start(this, false);
        } else {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
    }

    /**
     * Needs both a token and the instructor flag. An instructor must confirm the warning dialog
     * before InstructorProfileActivity opens.
     */
    @OnClick
    public void onInstructorProfile(View view) {
        if (PrefsManager.getStoredToken() != null) {
            if (PrefsManager.refreshInstructorFlag()) {
                showConfirmDialog(getString(R.string.instructor_warning), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(getApplicationContext(), InstructorProfileActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                showToast(getString(R.string.not_instructor_message));
            }
        } else {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
    }

    /**
     * Bound to the logout button. Shows the progress overlay, clears the logged-in flag, the
     * preferences, the course list, the roll number and the session key, opens the login screen
     * and signs out of Google. The overlay is hidden again in onStop.
     */
    @OnClick
    public void onLogin() {
        showProgress(true);
        PrefUtils.setLoggedInAtLeastOnce(false);
        PrefsManager.removePref(null);
        PrefUtils.setCourseList(null);
        LoginPinActivity.startLoginPinActivity(this, false);
        PrefsManager.setRollNumber(null);
        PrefsManager.setSessionKey(null);
        signInWithGoogle();
    }

    /**
     * The toolbar home button opens the drawer from the start edge; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick
    public void onPasscodeClick() {
        startActivity(new Intent(this, ImagePasscodeActivity.class));
    }

    /**
     * When there are no failed uploads, shows a toast and after 1000 ms checks the main screen
     * item again, so the tapped drawer entry does not stay selected. Otherwise opens the failed
     * upload list with no options.
     */
    @OnClick
    public void onPendingSubmission() {
        if (!PrefUtils.hasFailedUploads()) {
            showToast(getString(R.string.no_pending_quiz_submissions));
            new Handler().postDelayed
                    (new Runnable() {
                        public void run() {
                            navigationView.setCheckedItem(R.id.mainscreen);
                        }
                    }, 1000);


        } else {
            openFailedUploads(null);
        }
    }

    @OnClick
    public void onPrevSubmission() {

        if (PrefsManager.getStoredToken() == null) {
            showToast(getString(R.string.login_first));
            LoginPinActivity.startLoginPinActivity(this, false);
        }
        else {
            startActivity(new Intent(this, PreviousSubmissionGroupActivity.class));
        }
    }

    /**
     * Only request code 123 is handled here. Each denied permission shows a rationale dialog if
     * the system still allows asking, or the permanently denied dialog if not, so two denied
     * permissions open two dialogs. The overlay dialog follows only when nothing was denied, which
     * includes an empty result array.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            Boolean gotAllPermissions = true;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    gotAllPermissions = false;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        PermissionUtils.showRationaleDialog(this);
                    } else {
                        PermissionUtils.showPermanentlyDeniedDialog(this);
                    }
                }
            }
            if (gotAllPermissions) {
                PermissionUtils.showOverlayDialog(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every return to the screen, so permissions are requested again each time while a
     * token is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLoginViews();

        navigationView.setCheckedItem(R.id.mainscreen);

        if (PrefsManager.getStoredToken() != null) {
            PermissionUtils.requestPermissions(this);
        }
    }

    /**
     * Refreshes the login views and constructs a PendingUploadListener, whose constructor starts
     * any pending attendance upload; the instance is not kept in a field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateLoginViews();
        new PendingUploadListener();
    }

    /**
     * Hides the overlay that onLogin shows.
     */
    @Override
    protected void onStop() {
        showProgress(false);
        super.onStop();
    }

    /**
     * Unregisters the local broadcast receiver that registerSyncReceivers registered.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
        super.onDestroy();
    }
    /**
     * OK/Cancel dialog that cannot be cancelled by tapping outside. OK runs the given listener and
     * Cancel just closes it.
     */
    public void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }
}
