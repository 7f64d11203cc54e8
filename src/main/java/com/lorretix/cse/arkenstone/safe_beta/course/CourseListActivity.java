package com.lorretix.cse.arkenstone.safe_beta.course;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.CI_Activity;
import com.lorretix.cse.arkenstone.safe_beta.LoginActivity;
import com.lorretix.cse.arkenstone.safe_beta.LoginPinActivity;
import com.lorretix.cse.arkenstone.safe_beta.PreviousSubmissionActivity;
import com.lorretix.cse.arkenstone.safe_beta.QuizCodeScanFragment;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceCallback;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceListActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceManager;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceMarkRequest;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.InstructorTokenGenerationActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUploadListActivity;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.UploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.network.ImageUploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.offline.SyncAlarmReceiver;
import com.lorretix.cse.arkenstone.safe_beta.offline.ZipArchiver;
import com.lorretix.cse.arkenstone.safe_beta.permission.PermissionFragment;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.profile.ProfileDetailsActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Also receives quiz-zip sync completion through onSyncFinished, and image or profile download
 * results through onUploadResult, with this activity registered as the callback for both.
 */
public class CourseListActivity extends AppCompatActivity implements QuizZipSyncIntentService.SyncStatusCallback, ImageUploadCallback{

    @BindView(R.id.progress_bar)
    ProgressBar progressView;
    /**
     * Hidden while the shimmer placeholder shows; showLoading swaps the two.
     */
    @BindView(R.id.grp_quiz_list)
    Group restOfUi;
    @BindView(R.id.scanner_button)
    FloatingActionButton scanner_button;

    ShimmerFrameLayout shimmerView;
    CourseAdapter courseAdapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Set from the results of request codes 7878 and 7898. When true, the next onResume uploads
     * pending attendance and syncs quiz zips instead of reloading the cards, and clears the flag.
     */
    boolean quickQuizPending = false;
    NavigationView navigationView;
    /**
     * Cleared when the result for request code 15 is not RESULT_OK, and set again on RESULT_OK.
     */
    public boolean locationOk = true;
    private DrawerLayout drawerLayout;
    boolean pendingRefresh = false;
    boolean pendingLogout = false;
    boolean pendingProfile = false;
    /**
     * Topic names already subscribed for push messages; loaded in onCreate, extended in
     * onStatusResult and reset by logout.
     */
    HashSet<String> topicSet=null;
    /**
     * Quick quiz code waiting for the scanner. It is filled from a deep link or from result 7878,
     * and set back to null when scanner_click hands it to the fragment.
     */
    String quickQuizCode=null;
    /**
     * Counters for one sendPendingSubmissions run: the total found, the successes and the errors,
     * all reset at the start of each run.
     */
    int pendingSubmissionCount=0;
    int sentSubmissionCount=0;
    int failedSubmissionCount=0;

    /**
     * Builds one "key: value" line per stored preference and passes the text to writeDebugFile.
     * Returns false only when no preference map is available, and true otherwise, even if writing
     * later fails.
     */
    private boolean buildDebugReport() {
        Map<String, ?> allPrefs = PrefUtils.getAllPrefs();

        if(null == allPrefs)
            return false;

        StringBuilder strBuild = new StringBuilder();

        for (Map.Entry<String, ?> stringEntry : allPrefs.entrySet()) {
            try
            {
                strBuild.append(stringEntry.getKey());
                strBuild.append(": ");
                // A null value makes toString throw; the catch drops the rest of that entry and
                // the loop goes on with the next one.
                strBuild.append(stringEntry.getValue().toString());
                strBuild.append("\n");
            }
            catch (Exception e)
            {
                //Continue processing. Ignore this error
            }
        }

        writeDebugFile(strBuild.toString(), getApplicationContext());

        return true;
    }

    /**
     * Zipping and mailing happen only while external storage permission is held. Without it the
     * permission is requested, and the user has to choose Provide feedback again once it is
     * granted.
     */
    private void writeDebugFile(String data, Context context) {
        Log.i(">>>>>", "in write file");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v(">>>>>", "Permission is granted");
            try {
                // getExternalCacheDir returns null when shared storage is unavailable; the
                // resulting exception is caught below and only logged.
                String rootPath = context.getExternalCacheDir().getAbsolutePath();
                String backup_dir = rootPath;
                // Ensures one separator before the file name. sendDebugEmail rebuilds the same
                // folder and file name, so both places must agree.
                if (!backup_dir.endsWith("/"))
                    backup_dir += "/";

                // Zip the app's storage folder and mail it
                ZipArchiver.zipFileOrDirectory(FileUtils.getInternalFilesDirectory().getParent(), backup_dir + "safe_debug_information.zip", "ZIP_PASSWORD_PLACEHOLDER");
                // Reached only when zipping did not throw, so the attachment exists when the mail
                // is composed.
                sendDebugEmail();
            } catch (Exception e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        } else {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(getApplicationContext(), "External Storage Permission required to file bug.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the profile screen with focus false; without a stored token openProfile goes to the
     * login screen instead.
     */
    @OnClick
    public void onAddCourseFromMenu() {
        openProfile(false);
    }

    /**
     * Only a VIEW intent with data yields a code, which is the last path segment of its URI, so a
     * link ending in /quiz/AB12 stores AB12. Other intents leave any earlier quickQuizCode in
     * place, and onResume later hands it on.
     */
    private void handleLaunchIntent(Intent intent){
        String action = intent.getAction();
        Uri data = intent.getData();


        if(Intent.ACTION_VIEW.equals(action) && data != null){
            quickQuizCode = data.getLastPathSegment();
        }
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * Header taps go to the profile and close the drawer so it is not left open on return.
     */
    private void onNavHeaderClicked(View view) {
        openProfile(false);
        drawerLayout.closeDrawers();
    }

    /**
     * Items are told apart by title text, not id, because buildNavMenu adds course entries with
     * only a title. The fixed entries are checked first, so a course titled like one of them runs
     * that entry's action, and a title matching none does nothing. The drawer closes and true is
     * returned in every case, so the tapped item is shown as selected.
     */
    private boolean onNavItemSelected(MenuItem item) {

        String selectedCouseId = item.getTitle().toString();
        try{

            if (selectedCouseId.equals(getString(R.string.file_bug))) {
                showBugReportDialog();
            } else if (selectedCouseId.equals(getString(R.string.register_for_course))) {
                openProfile(false);
            } else if (selectedCouseId.equals(getString(R.string.logout_text))) {
                showLogoutDialog();
            } else if (selectedCouseId.equals(getString(R.string.nav_rate_us))) {
                openRateUs();
            } else if (selectedCouseId.equals(getString(R.string.pending_quiz_submission))) {
                onPendingSubmission();
            } else if (PrefUtils.getCourseList().contains(selectedCouseId)) {
                Toast.makeText(getApplicationContext(), "Selected course " + selectedCouseId, Toast.LENGTH_LONG).show();
                OfflineQuizListActivity.launch(CourseListActivity.this, selectedCouseId);
            }
        }catch (Exception e){
            // Any exception, including one from the course list lookup, becomes a toast with its
            // text rather than a crash.
            Toast.makeText(getApplicationContext(), "Some problem. Wait for some time ."+ e.toString(), Toast.LENGTH_LONG).show();
        }
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * With no failed uploads it shows a toast and, a second later, moves the drawer's checked item
     * back to the main screen entry; otherwise it opens the failed upload list with no extras.
     */
    public void onPendingSubmission() {
        if(!PrefUtils.hasFailedUploads()) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_pending_quiz_submissions), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    navigationView.setCheckedItem(R.id.mainscreen);
                }
            }, 1000);

            return;
        }
        openFailedUploads(null);
    }

    private void onRollNoDialogConfirmed(DialogInterface dialog, int which) {
        openProfile(true);
    }

    /**
     * Targets the store listing for this package through the market: scheme; when no installed app
     * handles that scheme, startActivity throws ActivityNotFoundException and a toast is shown.
     */
    private void openRateUs() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the shimmer animation, starts a quiz-zip sync, uploads pending attendance and
     * resends failed quiz submissions. The cards themselves reload when the sync reports back in
     * onSyncFinished.
     */
    @OnClick
    public void onRefreshCourseListFromMenu(){
        shimmerView.stopShimmer();
        shimmerView.startShimmer();

        syncQuizZips();

        // Constructing the listener is the action: its constructor starts the upload when
        // attendance is pending, and the object then receives the callbacks.
        new CourseListActivity.AttendanceMarkListener();
        sendPendingSubmissions();
    }

    /**
     * Constructing one starts the upload of attendance marked on the phone for the current user,
     * if any. The callbacks report progress by toast and, when done, reset cached attendance so
     * the next bind recomputes every card.
     */
    private class AttendanceMarkListener implements AttendanceCallback{

        AttendanceMarkListener(){
            try {
                // getCurrentUser or the upload start may throw; the error is caught, and the toast
                // appears only when a login token is stored.
                if (PrefUtils.hasAttendancePending(OfflineQuizStore.getCurrentUser().getUserId())) {
                    AttendanceManager.getInstance().uploadPending(this);
                }
            }catch (Exception e){
                if(PrefsManager.getStoredToken() != null)
                    Toast.makeText(getApplicationContext(), "Failed to sent previous attendances", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSubmitFinished(SubmitResult result, String status){
            String prob = "";
            try {
                // saveAttendanceStates clears each course's status, mark time and fetch time and
                // stores the list, so the rebind triggered next refetches each course from the
                // server.
                courseAdapter.saveAttendanceStates();
                courseAdapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
                prob = "\nNot able to update list. Please Refresh.";
            }
            Toast.makeText(getApplicationContext(), status + prob, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgress(int i, String status) {
            Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onMarked(AttendanceMarkRequest request) {

        }

    }

    /**
     * Order matters: ButterKnife must bind before the bound views are used, and the adapter and
     * navigation view must exist before onResume, which the system calls after this and which
     * reloads the cards and fills the drawer header.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        ButterKnife.bind(this);

        setupToolbar();

        shimmerView = findViewById(R.id.shimmer_view_container);
        // The status bar colour API exists from Lollipop on; translucency is cleared and system
        // bar backgrounds enabled so that the white colour is actually drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.WHITE);
        }
        recyclerView = findViewById(R.id.rv_course_list);
        // A fixed size lets the RecyclerView skip a layout pass when only the item contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        courseAdapter = new CourseAdapter();
        recyclerView.setAdapter(courseAdapter);

        setupNavigation();

        SyncAlarmReceiver.resetAlarm(this);

        // Creating the listener starts any pending attendance upload as soon as the screen is
        // created.
        AttendanceMarkListener attendanceMarkListener = new AttendanceMarkListener();

        // A launch carrying MARK_ATTENDANCE, with the course id as its value, clears the alarm
        // notification and opens attendance marking for that course after a 300 ms delay.
        String markAttendanceCourse = getIntent().getStringExtra("MARK_ATTENDANCE");
        if(markAttendanceCourse != null){
            ScheduleAlarmForCourse.cancelAlarmNotification(getApplicationContext());
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    markAttendanceForCourse(markAttendanceCourse);

                }
            }, 300);
        }

        // Initialised before the QuizLogger call below writes its first entry.
        PhoneLogManager.init(getApplicationContext());
        QuizLogger.log(new QuizLogger.LogEntry("Sample Log 1", QuizLogger.LogEntry.Severity.DEBUG_PHONE));

        // A copy of the stored set, so that saving it back after a change is not skipped. It holds
        // the topics already subscribed.
        topicSet = new HashSet<String>(PrefUtils.getStringSet2("topic_list", new HashSet<String>()));

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        // Stores a deep-link quiz code for onResume; failed quiz submissions are resent and the
        // push token is fetched on every creation.
        handleLaunchIntent(getIntent());
        sendPendingSubmissions();
        registerPushToken();

        QuizStateMachine.submitAudioLog();

    }

    /**
     * For an activity that is already running, a new deep link only stores its code; onResume,
     * which follows, opens the scanner with it.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleLaunchIntent(newIntent);
    }

    /**
     * The home button shows the menu icon set in setupToolbar and opens the drawer from the start
     * edge.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each request code must match the one used when the screen was started: 7878 and 7898 set
     * quickQuizPending, 124 and 125 move on to further permission steps, and 15 records the
     * location outcome. Results for other codes, such as the attendance screens, reach only the
     * super call, and the cards refresh in the onResume that follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 7878){
            quickQuizPending = resultCode == RESULT_OK;

            if(data != null){
                // A result carrying quick_quiz_code opens the scanner at once with that code;
                // scanner_click then clears it, so the onResume that follows does not open the
                // scanner a second time.
                quickQuizCode = data.getStringExtra("quick_quiz_code");
                if(quickQuizCode != null){
                    scanner_click(findViewById(R.id.scanner_button));
                }
            }
        }

        if(requestCode == 7898)
               quickQuizPending = resultCode == RESULT_OK;

        if(requestCode == 124)
            PermissionUtils.requestPermissions(this);
        else if(requestCode == 125)
            PermissionUtils.showOverlayDialog(this);
        else if(requestCode == 15){
            // A refusal is also passed to LocalVPNService.handlePermissionDenied with this
            // activity.
            if (resultCode != RESULT_OK) {
                locationOk = false;
                LocalVPNService.handlePermissionDenied(this);
            }
            else
                locationOk = true;
        }
    }

    /**
     * Without a stored token it only opens the PIN login, passing a pending quick quiz code so it
     * survives login. When signed in, it either uploads attendance and syncs quiz zips after a
     * quick quiz result, or reloads the cards from stored course details; it then refreshes the
     * drawer header and opens the scanner for a pending code.
     */
    @Override
    protected void onResume() {
        if (PrefsManager.getStoredToken() == null) {
            if(quickQuizCode != null)
                LoginPinActivity.startLoginPinActivityWithQuizCode(this, false, quickQuizCode);
            else
                LoginPinActivity.startLoginPinActivity(this, false);
        } else {
            if(quickQuizPending) {
                // Cleared first, so a later resume reloads the cards the normal way.
                quickQuizPending = false;

                new AttendanceMarkListener();

                syncQuizZips();
            } else
            {
                courseAdapter.clearAndRefresh();
                refreshCourseList();
            }

            initUserDetails();

            if(quickQuizCode != null)
                scanner_click(findViewById(R.id.scanner_button));
        }
        super.onResume();
    }

    /**
     * Requires a location provider; without one it opens location settings with a toast, otherwise
     * it starts MarkAttendanceActivity with request code 8988 and start_attendance set.
     */
    void markAttendanceForCourse(String courseId) {
        if (!isLocationEnabled()) {
            Toast.makeText(getApplicationContext(), "Turn on location to Mark Attendance.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            Intent intent = new Intent(this, MarkAttendanceActivity.class);
            intent.putExtra("courseId", courseId);
            intent.putExtra("start_attendance", true);
            startActivityForResult(intent, 8988);
        }
    }

    /**
     * Either the GPS or the network provider counts as enabled. If the manager throws, both flags
     * stay false and the result is false.
     */
    private boolean isLocationEnabled(){
        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled || network_enabled;
    }

    /**
     * The sync service may report from a worker thread, so the refresh, which touches views, is
     * posted to the UI thread. Success and failure both reload the cards.
     */
    @Override
    public void onSyncFinished(boolean isSuccess){
        runOnUiThread(this::refreshCourseList);
    }

    /**
     * Runs synchronously: the cards are cleared and refilled from the course details saved in
     * preferences, then the drawer is rebuilt. An exception is logged and the loading state is
     * still turned off, leaving whatever was added before it.
     */
    public void refreshCourseList() {
        showLoading(true);
        try {
            courseAdapter.clearAndRefresh();
            courseAdapter.addCourses(PrefUtils.getCourseItemsDetail());
            buildNavMenu();
        } catch (Exception e) {
            Log.e(CourseListActivity.class.getName(), "Fill course list " + e.getMessage());
        }
        showLoading(false);
    }

    private void openFailedUploads(Bundle bundle) {
        FailedUploadListActivity.start(this, bundle);
    }

    /**
     * A stored token decides between the profile screen and the login screen; focus is passed on
     * only to the profile screen.
     */
    public void openProfile(boolean focus) {
        if (PrefsManager.getStoredToken() != null)
            ProfileDetailsActivity.start(this, false, focus);
        else
            LoginActivity.start(this, false);
    }

    /**
     * Backs the course cards with an in-memory list of course objects, which binding also mutates
     * to carry the computed attendance state. As a StatusCallback it receives the replies to the
     * attendance-list requests it sends, and matches each reply to a course by the request name.
     */
    class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder>  implements StatusCallback {
        /**
         * Kept in the order of the addCourses calls. Positions index into this list, and
         * findCourseById searches it by code.
         */
        ArrayList<AttendanceResponse.Course> courses = new ArrayList<>();

        class CourseViewHolder extends RecyclerView.ViewHolder {
            public TextView courseIdText;
            public TextView professorNameText;
            public TextView courseFullNameText;
            public TextView quizStatusText;
            public Button lastAttendanceStatusButton;
            public Button attendanceButton;
            public ImageButton moreOptionsButton;
            public ImageButton quizListButton;
            public ImageView courseImageView;


            public CourseViewHolder(View v) {
                super(v);
                courseIdText = v.findViewById(R.id.course_id);
                attendanceButton = v.findViewById(R.id.btn_mark_attendance);
                moreOptionsButton = v.findViewById(R.id.btn_more_options);
                quizListButton = v.findViewById(R.id.img_quiz_list);
                professorNameText = v.findViewById(R.id.tv_professor_name);
                courseImageView = v.findViewById(R.id.course_image_id);
                courseFullNameText = v.findViewById(R.id.course_full_name);
                quizStatusText = v.findViewById(R.id.tv_quiz_status);
                lastAttendanceStatusButton = v.findViewById(R.id.last_attendance_status);
                // ORs the underline flag into the existing paint flags, so the status text reads
                // as a link and the other flags are kept.
                lastAttendanceStatusButton.setPaintFlags(lastAttendanceStatusButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        /**
         * Removes every card and tells the RecyclerView that all its data changed.
         */
        public void clearAndRefresh() {
            courses.clear();
            notifyDataSetChanged();
        }

        /**
         * Appends without clearing, so callers that reload must clear first, as refreshCourseList
         * does.
         */
        public void addCourses(ArrayList<AttendanceResponse.Course> courses) {
            this.courses.addAll(courses);
            notifyDataSetChanged();
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_main_screen_course_list, parent, false);

            return new CourseViewHolder(v);
        }

        /**
         * Maps a status to the button's colour, icon and text. A null status counts as MARK_NOW.
         * The status label shows the value with underscores turned into spaces, so
         * VERIFICATION_PENDING reads VERIFICATION PENDING. An unknown status gets the gray style
         * and keeps its label as given.
         */
        public void applyAttendanceStatus(CourseViewHolder holder, AttendanceResponse.Course course){

            String attStatus = "MARK_NOW";

            if(course.last_attendance_status != null)
                attStatus = course.last_attendance_status;

            holder.lastAttendanceStatusButton.setText(attStatus.replace("_", " "));

            switch (attStatus) {
                case "MARK_NOW":
                    holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_black_40dp, 0, 0, 0);
                    holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_gray_background));
                    holder.attendanceButton.setText("Mark Attendance");
                    // MARK_NOW needs no label, and the empty text also makes onStatusButtonClicked
                    // ignore taps.
                    holder.lastAttendanceStatusButton.setText("");
                    // A recycled holder may still carry the italic face set below for a marked
                    // course, so NORMAL is restored here.
                    holder.attendanceButton.setTypeface(null, Typeface.NORMAL);
                    break;
                case "MARKED_LOCALLY":
                    holder.lastAttendanceStatusButton.setTextColor(getResources().getColor(R.color.orange_matte));
                    holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_yellow_background));
                    holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_yellow_15dp, 0, 0, 0);
                    break;
                case "VERIFICATION_PENDING":
                    holder.lastAttendanceStatusButton.setTextColor(getResources().getColor(R.color.orange_matte));
                    holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_orange_background));
                    holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_yellow_15dp, 0, 0, 0);
                    break;
                case "VERIFIED":
                    holder.lastAttendanceStatusButton.setTextColor(getResources().getColor(R.color.green_matte));
                    holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_green_background));
                    holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_green_15dp, 0, 0, 0);
                    break;
                case "VERIFICATION_FAILED":
                    holder.lastAttendanceStatusButton.setTextColor(getResources().getColor(R.color.red_matte));
                    holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_red_background));
                    holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_red_15dp, 0, 0, 0);
                    break;

                    default:
                        holder.attendanceButton.setBackground(getResources().getDrawable(R.drawable.attendance_button_gray_background));
                        holder.attendanceButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_pin_black_40dp, 0, 0, 0);
            }

            // Every marked state shows the mark time in the pattern dd/MM,HH.mm in the phone's
            // locale and zone, so 21 hours and 5 minutes appear as 21.05 after the comma. It falls
            // back to Mark Attendance when no time is known.
            if(!attStatus.equals("MARK_NOW")){
                DateFormat dateFormat = new SimpleDateFormat("dd/MM,HH.mm");
                Date attendanceTime = course.last_attendance_marked;
                if(attendanceTime != null) {
                    String localDateFormat = dateFormat.format(attendanceTime);

                    holder.attendanceButton.setText("Marked at " + localDateFormat);
                } else {
                    holder.attendanceButton.setText("Mark Attendance");
                }
                holder.attendanceButton.setTypeface(null, Typeface.ITALIC);
            }
        }

        /**
         * Fills a card, then works out which attendance status to show. A course marked on the
         * phone and still pending upload shows MARKED_LOCALLY. Otherwise the last fetched mark is
         * refetched when stale and compared with the locally stored last mark and with the time to
         * the course's next slot, to choose between the fetched status and MARK_NOW. The chosen
         * status and time are written back into the course object.
         */
        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            AttendanceResponse.Course course = courses.get(position);
            // The content descriptions embed the course code, for example CS101course and
            // CS101attendance_button, so each card and its button can be found by code.
            holder.itemView.setContentDescription(course.getCode()+"course");
            holder.attendanceButton.setContentDescription(course.getCode()+"attendance_button");

            holder.courseIdText.setText(course.getCode());
            holder.courseFullNameText.setText(course.getName());
            // Background resources on these text views are reset to none, so a recycled holder
            // keeps no background set on them earlier.
            holder.professorNameText.setBackgroundResource(0);
            holder.courseIdText.setBackgroundResource(0);
            holder.courseFullNameText.setBackgroundResource(0);
            holder.quizStatusText.setBackgroundResource(0);

            String username = OfflineQuizStore.getCurrentUser().getUserId();

            // A quiz left in the attempting state takes priority over a pending upload; only one
            // of the two notes is shown.
            if(hasRunningQuiz(course.getCode())){
                holder.quizStatusText.setVisibility(View.VISIBLE);
                holder.quizStatusText.setText("Quiz not completed");
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setStartOffset(5);
                anim.setRepeatMode(Animation.REVERSE);
                // Ten repeats in reverse give eleven 500 ms fades, about 5.5 seconds of blinking.
                anim.setRepeatCount(10);
                holder.quizStatusText.startAnimation(anim);
                holder.quizStatusText.setTextColor(0xFFFF0000);
                holder.quizStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_error_red_24dp,0);
            }
            else if(PrefUtils.hasFailedUploadForCourse(course.getCode())) {
                holder.quizStatusText.setVisibility(View.VISIBLE);
                holder.quizStatusText.setText("Pending Submission");
                holder.quizStatusText.setTextColor(getResources().getColor(R.color.orange_matte));
                holder.quizStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_warning_yellow_24dp,0);
            }
            else {
                holder.quizStatusText.setVisibility(View.GONE);
            }

            try {
                if (course.getInstructorName() != null) {
                    holder.professorNameText.setText(course.getInstructorName());
                } else {
                    holder.professorNameText.setText("-");
                }
            }catch (Exception e){
                holder.professorNameText.setText("-");
            }

            // Listeners are set on every bind, replacing those of the course the recycled holder
            // showed before; the menu uses the position captured now.
            holder.moreOptionsButton.setOnClickListener((view)->{onMoreOptionsClicked(holder, position, view);});
            holder.attendanceButton.setOnClickListener((view)->{onAttendanceClicked(course, view);});
            holder.lastAttendanceStatusButton.setOnClickListener((view)->{onStatusButtonClicked(course, holder, view);});
            holder.quizListButton.setOnClickListener((view)->{onQuizListClicked(course, view);});

            Date currentTime = Calendar.getInstance().getTime();

            try{
                // Check if any attendance marking pending

                if(PrefUtils.hasAttendancePending(username)){
                    // The stored pending time separates date and time with T; replacing it with a
                    // comma gives the date,time form that containsAttendance is asked about.
                    String lastAttendancePendingTime = PrefUtils.getString2(AttendanceManager.attendanceKey(username, course.getCode()), null);
                    if(lastAttendancePendingTime != null){
                        lastAttendancePendingTime = lastAttendancePendingTime.replace("T", ",");
                        if(PrefUtils.containsAttendance(username, course.getCode(), lastAttendancePendingTime)){
                            // A match means this course's mark is still on the phone, so the
                            // server fetch and slot checks below are skipped.
                            course.last_attendance_marked = AttendanceManager.loadLastDate(username, course.getCode());
                            course.last_attendance_status = "MARKED_LOCALLY";
                        }
                    }
                }

                if(!"MARKED_LOCALLY".equals(course.last_attendance_status)) {
                    // The attendance list is refetched when there is no last fetched mark or no
                    // fetch time, or when now minus fetch time exceeds 600000 ms (10 minutes).
                    // Each fetch answers asynchronously in onStatusResult, which rebinds the list.
                    if (course.last_fetched_attendance_marked == null || course.getFetchTime()==null || currentTime.getTime() - course.getFetchTime().getTime() > 600000) {
                        // Only starts the request; this bind goes on with the previously fetched
                        // values, and the reply rebinds later.
                        fetchAttendanceList(course);
                    }

                    Date lastMarked = AttendanceManager.loadLastDate(username, course.getCode());


                    // A local mark newer than the fetched one replaces it as VERIFICATION_PENDING,
                    // since the server has not reported it yet. If nothing has been fetched yet,
                    // the after call or the subtraction below throws and the catch shows the
                    // course's current status; the reply to the fetch above then sets a value and
                    // rebinds.
                    if (lastMarked != null && !lastMarked.equals(course.last_fetched_attendance_marked) && lastMarked.after(course.last_fetched_attendance_marked)) {
                        course.last_fetched_attendance_marked = lastMarked;
                        course.last_fetched_attendance_status = "VERIFICATION_PENDING";
                    }

                    // The delta is taken as seconds: Long.MAX_VALUE means no next slot and is kept
                    // as is, 0 is handled on its own, and any other value becomes milliseconds, so
                    // 1800 becomes 1,800,000.
                    long nbd = course.getNextSlotDelta(currentTime);

                    if (nbd != Long.MAX_VALUE)
                        nbd = nbd * 1000;

                    long timeSinceLastFetched = currentTime.getTime() - course.last_fetched_attendance_marked.getTime();

                    if (nbd == Long.MAX_VALUE) {                           // No next boundary. Maybe last class.
                        // The limit is the attendance_max_show_sec resource in seconds; were it
                        // 3600, a mark fetched 3,700,000 ms ago would show MARK_NOW, and one
                        // fetched 3,500,000 ms ago would show the fetched status.
                        int maxseconds = getResources().getInteger(R.integer.attendance_max_show_sec);
                        if (timeSinceLastFetched > maxseconds * 1000) {
                            course.last_attendance_status = "MARK_NOW";
                        } else {
                            course.last_attendance_marked = course.last_fetched_attendance_marked;
                            course.last_attendance_status = course.last_fetched_attendance_status;
                        }
                    } else if (nbd == 0) {

                        // With a slot delta of 0, the fetched status is shown only when
                        // minutesSinceLastAttendance reports 0; any other value asks for a new
                        // mark.
                        long minuteSinceAttendance = AttendanceManager.minutesSinceLastAttendance(username, course.getCode());

                        if (minuteSinceAttendance == 0) {
                            course.last_attendance_marked = course.last_fetched_attendance_marked;
                            course.last_attendance_status = course.last_fetched_attendance_status;
                        } else course.last_attendance_status = "MARK_NOW";
                    } else {

                        long maxseconds = 6 * 60 * 60 * 1000;  // 6 hours
                        // With the next slot 1,800,000 ms away, a mark fetched 2,400,000 ms ago
                        // gives MARK_NOW and one fetched 1,200,000 ms ago shows the fetched
                        // status; anything over 21,600,000 ms gives MARK_NOW whatever the slot.
                        if (timeSinceLastFetched > maxseconds) {
                            course.last_attendance_status = "MARK_NOW";
                        } else {
                            if (timeSinceLastFetched > nbd) {
                                course.last_attendance_status = "MARK_NOW";
                            } else {
                                course.last_attendance_marked = course.last_fetched_attendance_marked;
                                course.last_attendance_status = course.last_fetched_attendance_status;
                            }
                        }
                    }
                }
                // Applied both here and in the catch, so the card receives a status style even
                // when the calculation fails part way.
                applyAttendanceStatus(holder, course);
            }catch (Exception e){
                e.printStackTrace();
                Log.e("CourseListView", "Error whlie setting last_marked"+ e.getMessage());
                applyAttendanceStatus(holder, course);
            }
            holder.itemView.setOnClickListener((view)->{onCourseCardClicked(course, view);});

            // Called for every bound course; only codes starting with QT start the notification
            // service.
            maybeStartNotification(course);
        }

        private void onMoreOptionsClicked(CourseViewHolder holder, int position, View view) {
            showCourseMenu(holder.moreOptionsButton, position);
        }

        /**
         * The checks run in order: roll number, then location, then role. Users with the
         * instructor flag go to token generation with request code 9982; all others go to
         * MarkAttendanceActivity with 8988 and start_attendance set.
         */
        private void onAttendanceClicked(AttendanceResponse.Course course, View view) {

            if(!checkRollNoPresent(course))
                return;

            if (!isLocationEnabled()) {
                Toast.makeText(getApplicationContext(), "Turn on location to Mark Attendance.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else {
                if(PrefsManager.refreshInstructorFlag()){
                    Intent intent = new Intent(CourseListActivity.this, InstructorTokenGenerationActivity.class);
                    intent.putExtra("courseId", course.getCode());
                    intent.putExtra("IsInstructor", PrefsManager.refreshInstructorFlag());
                    startActivityForResult(intent, 9982);
                } else {
                    Intent intent = new Intent(CourseListActivity.this, MarkAttendanceActivity.class);
                    intent.putExtra("courseId", course.getCode());
                    intent.putExtra("start_attendance", true);
                    startActivityForResult(intent, 8988);
                }
            }
        }

        /**
         * Acts on the label text: empty (the MARK_NOW case) does nothing, VERIFIED only shows a
         * toast, MARKED LOCALLY retries the attendance upload, and any other status refetches the
         * course's attendance. The label is then blanked until the next bind.
         */
        private void onStatusButtonClicked(AttendanceResponse.Course course, CourseViewHolder holder, View view) {
            String attendanceText = ((Button)view).getText().toString();
            if(attendanceText.length() == 0)
                return;

            if(attendanceText.equals("MARK_NOW"))
                return;

            if(attendanceText.equals("VERIFIED")){
                Toast.makeText(getApplicationContext(), "Attendance already verified.", Toast.LENGTH_LONG).show();
                return;
            }

            // The label holds the status with spaces, so the comparison applies the same
            // replacement.
            if(attendanceText.equals("MARKED_LOCALLY".replace("_", " "))){
                new AttendanceMarkListener();
            } else {
                fetchAttendanceList(course);
            }

            holder.lastAttendanceStatusButton.setText("");
        }

        private void onQuizListClicked(AttendanceResponse.Course course, View view) {
            if(checkRollNoPresent(course)) {
                OfflineQuizListActivity.launch(CourseListActivity.this, course.getCode());
            }
        }

        /**
         * The starting id is set even when the roll number check then blocks opening the quiz
         * list.
         */
        private void onCourseCardClicked(AttendanceResponse.Course course, View view) {
            QuizStateMachine.setStartingId(course.getId());
            if(checkRollNoPresent(course)) {
                OfflineQuizListActivity.launch(CourseListActivity.this, course.getCode());
            }
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        /**
         * The classroom entry is shown only for courses whose isEnterClassroom is true; the course
         * is looked up by the position captured at bind time.
         */
        private void showCourseMenu(View view, int courseIndex) {
            // Show the course actions menu on the view
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.getMenuInflater().inflate(R.menu.menu_course_actions, popup.getMenu());

            AttendanceResponse.Course course = courses.get(courseIndex);
            if(course.isEnterClassroom()){
                popup.getMenu().findItem(R.id.mi_enter_classroom).setVisible(true);
            } else
                popup.getMenu().findItem(R.id.mi_enter_classroom).setVisible(false);

            popup.setOnMenuItemClickListener((item)->onPopupItemSelected(course, item));
            popup.show();
        }

        /**
         * Every action first requires a roll number when the course insists on one; a blocked tap
         * returns false.
         */
        private boolean onPopupItemSelected(AttendanceResponse.Course course, MenuItem item) {

            if(!checkRollNoPresent(course))
                return false;

            switch (item.getItemId()) {
                case R.id.mi_view_quiz:
                    // Open quiz list
                    OfflineQuizListActivity.launch(CourseListActivity.this, course.getCode());
                    return true;
                case R.id.mi_attendance:
                    // Open mark attendance activity
                    if(!isLocationEnabled()){
                        Toast.makeText(getApplicationContext(),"Turn on location to Mark Attendance.",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }else {
                        if(PrefsManager.refreshInstructorFlag()){
                            Intent intent = new Intent(CourseListActivity.this, InstructorTokenGenerationActivity.class);
                            intent.putExtra("courseId", course.getCode());
                            intent.putExtra("IsInstructor", PrefsManager.refreshInstructorFlag());
                            startActivityForResult(intent,9982);
                        }else{
                            Intent intent = new Intent(CourseListActivity.this, MarkAttendanceActivity.class);
                            intent.putExtra("courseId", course.getCode());
                            startActivityForResult(intent,9982);
                        }
                    }
                    return true;
                case R.id.mi_view_course_chat:
                    // Open course chat
                    Intent intent = new Intent(CourseListActivity.this, CI_Activity.class);
                    // The chat screen receives the course id rather than the code, plus the
                    // instructor name.
                    QuizStateMachine.setStartingId(course.getId());
                    intent.putExtra("courseId", course.getId());
                    intent.putExtra("instructors",course.getInstructorName());
                    startActivity(intent);
                    return false;
                case R.id.mi_view_marking:
                    // Open attendance list activity
                    Intent intent2 = new Intent(CourseListActivity.this, AttendanceListActivity.class);
                    intent2.putExtra("courseId", course.getCode());
                    startActivityForResult(intent2, 8898);
                    return true;

                case R.id.mi_enter_classroom:
                    // Enter classroom
                    OfflineQuizListActivity.launchForClassroom(CourseListActivity.this, course.getCode());
                    return true;

                case R.id.mi_view_previous_quiz :
                    // Open previous quiz section
                    Intent previousActivityIntent = new Intent(CourseListActivity.this,PreviousSubmissionActivity.class);
                    // Previous quizzes are also keyed by course id, not code.
                    previousActivityIntent.putExtra("courseId",course.getId());
                    startActivityForResult(previousActivityIntent, 8979);
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Returns the names of the subfolders of this user's extractedquizzes_ folder, or null
         * when the folder is missing, holds no subfolders or listing throws, so callers treat null
         * as no quizzes.
         */
        public List<String> listExtractedQuizzes(){
            try {
                File mediaStorageDir = FileUtils.getInternalFile("extractedquizzes_" + PrefsManager.getUsername());

                if (mediaStorageDir.exists()) {
                    String[] directories = mediaStorageDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File current, String name) {
                            return new File(current, name).isDirectory();
                        }
                    });

                    if (directories.length == 0)
                        return null;

                    return Arrays.asList(directories);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Scans every stored preference for keys starting with the username. With the username
         * removed, the key must name an extracted quiz folder, and its part before the first dot
         * must equal the course code. For username u1, the key u1CS101.q3 becomes CS101.q3 and
         * counts for course CS101 if that folder exists and the stored item's status is
         * attempting.
         */
        public boolean hasRunningQuiz(String courseId){

            List<String> extractedQuizzes = listExtractedQuizzes();

            if(extractedQuizzes == null)
                return false;

            boolean anyAttempting = false;

            for (Map.Entry<String, ?> quizEntry : PrefUtils.getAllPrefs().entrySet()) {
                try {
                    String key = quizEntry.getKey();

                    if (key != null && key.startsWith(PrefsManager.getUsername())) {
                        // replace removes every occurrence of the username in the key, not only
                        // the leading one.
                        key = key.replace(PrefsManager.getUsername(), "");
                        if (!extractedQuizzes.contains(key))
                            continue;

                        String currentCourseCode = key.split("\\.")[0];

                        if(currentCourseCode.equals(courseId)) {

                            OfflineQuizItem quizItem = new OfflineQuizItem(key);

                            if (quizItem.getStatus().equals("attempting")) {
                                anyAttempting = true;
                            }
                        }
                    }
                }catch (Exception e){
                    // A failing entry shows a toast and the scan continues, so several bad entries
                    // give several toasts.
                    Toast.makeText(getApplicationContext(), "Failed to load previous running quiz", Toast.LENGTH_LONG).show();
                }
            }
            return anyAttempting;
        }

        /**
         * Drops the fetch time, status and mark time of every course and saves the list, so the
         * next bind refetches each course's attendance from the server.
         */
        void saveAttendanceStates() {
            for (AttendanceResponse.Course course : courses) {
                course.clearFetchTime();
                course.last_attendance_status = null;
                course.last_attendance_marked = null;
            }

            PrefUtils.saveCourseItemList(courses);
        }

        /**
         * Blocks the action and asks for a roll number when the course insists on one and the
         * stored roll number is missing, the cached username is missing, or the two are equal, for
         * example roll number u1 with username u1. If the check itself throws, the action is
         * allowed.
         */
        public boolean checkRollNoPresent(AttendanceResponse.Course course){
            try{
                // Check for insist_rollno

                if(course.isInsistRollno() && (PrefsManager.getRollNumber() == null
                        || PrefsManager.getCachedUsername() == null
                        || PrefsManager.getRollNumber().equals(PrefsManager.getCachedUsername()))){

                    showRollNoMissingDialog();

                    return false;
                }

            }catch (Exception e){
                Log.i("CourseListAdapter", "Not able to verify roll number presence"+ e.getMessage());
            }
            return true;
        }

        /**
         * Posts a JSON body with start_date, the course code and today's date as end_date,
         * formatted dd-MM-yyyy in a fixed time zone rather than the phone's own. The request name
         * attendance-list-<code> tells onStatusResult which course the reply belongs to.
         */
        public void fetchAttendanceList(AttendanceResponse.Course course){
            Map<String, String> postParams = new HashMap<>();

            postParams.put("start_date","01-01-2020");

            postParams.put("course", course.getCode());

            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            String end_date = sdf.format(today);

            postParams.put("end_date", end_date);

            Gson gson = new Gson();

            String jsonPostParams = gson.toJson(postParams);

            String url = AppConstants.getApiUrl() + "attendance/" + "attendance_list/";
            HttpClient.ServerRequestTask task = new HttpClient.ServerRequestTask();

            // Runs asynchronously, with this adapter passed as the StatusCallback.
            task.execute(url, this, jsonPostParams, "attendance-list-"+course.getCode());
        }

        /**
         * Handles only attendance-list replies. From a 200 response it takes the entry with the
         * latest date and time and stores its state as the course's fetched status; after any
         * failure it stores a null status with the epoch as mark time. The course is then cached
         * and every card rebound.
         */
        @Override
        public void onStatusResult(String pairName, String responseString, Integer responseCode) {

            if(pairName.contains("attendance-list-")){
                // attendance-list-CS101 yields CS101; when no course with that code is in the
                // list, for example after a clear, the reply is ignored.
                String courseId = pairName.replace("attendance-list-", "");   // Get the course ID from the key

                AttendanceResponse.Course course = findCourseById(courseId);
                if (course == null)
                    return;
                String last_attendance_status = null;
                // Called before the response is checked, so a failed request counts as a fetch
                // too.
                course.markFetched();

                // Any parsed date from the list replaces this epoch start; if none does, or the
                // request fails, the epoch is stored, so the elapsed-time checks in the next bind
                // treat the mark as decades old.
                Date lastFetchTime = new Date(0);

                // responseCode is an Integer; the null check keeps the comparison with 200 from
                // unboxing null.
                if(responseString != null && responseCode != null && responseCode == 200){

                    Gson gson = new Gson();
                    Type type = new TypeToken<Map<String, Object>>(){}.getType();
                    Map<String, Object> map = gson.fromJson(responseString, type);

                    // Two patterns, full date and time first and date alone as fallback, both with
                    // English symbols, so parsing does not depend on the phone's locale.
                    java.text.DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy,HH:mm:ss", Locale.ENGLISH);
                    java.text.DateFormat doubleDateFormat = new SimpleDateFormat("dd-MM-yyyy,", Locale.ENGLISH);

                    // Without attendance_array the reply leaves a null status and the epoch as
                    // mark time.
                    if(map.containsKey("attendance_array")) {

                        Type listOfAttendance = new TypeToken<ArrayList<Object>>(){}.getType();
                        ArrayList<Object> attendanceArray = gson.fromJson(gson.toJsonTree(map.get("attendance_array")).getAsJsonArray(), listOfAttendance);

                        // serverHost is part of each topic name below, so the base URL is resolved
                        // first when it is empty.
                        if (AppConstants.serverHost.equals("")) {
                            AppUtils.resolveBaseUrl();
                        }

                        // A missing or non-numeric user_id throws here, before any fetched values
                        // are stored.
                        int userId = gson.toJsonTree(map.get("user_id")).getAsInt();

                        // Only the course topic is checked. When it is new, both the course topic
                        // and the per-user topic are subscribed, for example host_CS101 and
                        // host_CS101_42 for user 42, and the set is saved. A subscription error is
                        // ignored and leaves the set unchanged, so the next reply tries again.
                        if(!topicSet.contains(AppConstants.serverHost+"_"+courseId)){
                            try {
                                FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.serverHost+"_"+courseId);
                                FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.serverHost+"_"+courseId+"_"+userId);
                                topicSet.add(AppConstants.serverHost+"_"+courseId);
                                topicSet.add(AppConstants.serverHost+"_"+courseId+"_"+userId);
                                PrefUtils.saveStringSet("topic_list", topicSet);
                            }catch (Exception e){}
                        }

                        // Iterate over attendances returned
                        for (Object attendance : attendanceArray) {
                            try {
                                Map<String, Object> attendanceMap = (Map<String, Object>) attendance;
                                // A missing time gives date,null; the full pattern then fails and
                                // the date-only pattern parses just the leading date at midnight,
                                // since parse stops after a match and ignores the rest.
                                String datetime = (String) attendanceMap.get("date") + "," + (String) attendanceMap.get("time");
                                String state = (String) attendanceMap.get("state");

                                Date atteandanceDate;

                                try {
                                    atteandanceDate = dateFormat.parse(datetime);
                                } catch (Exception e) {
                                    atteandanceDate = doubleDateFormat.parse(datetime);
                                }

                                // The difference is at most zero when this entry is at or after
                                // the latest so far, so among equal times the later entry in the
                                // array wins.
                                if (lastFetchTime.getTime() - atteandanceDate.getTime() <= 0) {
                                    // this is the latest datetime found
                                    lastFetchTime = atteandanceDate;
                                    last_attendance_status = state;
                                }

                            } catch (Exception e) {
                                Log.e("CourseAttendancelist", "Error while setting attendance state" + e.getMessage());
                            }
                        }
                    }

                } else {
                    // A missing response code counts as no connection, a 500 is only logged, and
                    // any other code also shows the no-connection snackbar.
                    if(responseCode == null) {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.drawer_layout), "Not connected to internet ", Snackbar.LENGTH_LONG);
                        if(!snackbar.isShown())
                            snackbar.show();
                    }
                    else if(responseCode == 500){
                        Log.e("Error", responseString);
                    }
                    else{
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.drawer_layout), "Not connected to internet ", Snackbar.LENGTH_LONG);
                        if(!snackbar.isShown())
                            snackbar.show();
                    }
                }
                course.last_fetched_attendance_status = last_attendance_status;
                course.last_fetched_attendance_marked = lastFetchTime;
                course.saveToCache();

                // courseAdapter is this adapter; rebinding every card recomputes each status from
                // the new fetched values.
                courseAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Returns the first course whose code equals id, or null.
         */
        AttendanceResponse.Course findCourseById(String id) {
            for(AttendanceResponse.Course course : courses){
                if(course.getCode().equals(id)){
                    return course;
                }
            }
            return null;
        }

        @Override
        public TimeTracker getTracker() {
            return null;
        }

        public void maybeStartNotification(AttendanceResponse.Course course){
            if(course.getCode().startsWith("QT"))
                startNotificationService("");
        }

        /**
         * Starts the foreground alarm notifier unless a notification with id 15632 is already
         * active. Below Android M the active list is not read, the array stays empty and the
         * service is started on every call.
         */
        public void startNotificationService(String courseName){
            boolean present = false;
            NotificationManager m = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            StatusBarNotification[] notifications = new StatusBarNotification[0];

            // Starting from M you can get notifications in batch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifications = m.getActiveNotifications();
            }

            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == 15632) {
                    present = true;
                    break;
                }
            }

            if(!present) {
                Intent serviceIntent = new Intent(getApplicationContext(), AlarmNotifierForegroundService.class);
                serviceIntent.putExtra(ScheduleAlarmForCourse.COURSE_NAME_EXTRA, courseName);
                // startForegroundService is used so the start also works on versions that restrict
                // starting services from the background; the service must then post its
                // notification promptly.
                ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            }
        }
    }

    /**
     * Returns when the scan fragment is already visible, so repeated calls from onResume and
     * activity results do not stack scanners. A pending quick quiz code is handed to the new
     * fragment and cleared, so it is used once. The fragment replaces the content of R.id.fl and
     * goes on the back stack, so Back closes it.
     */
    @OnClick
    public void scanner_click(View view)
    {
        QuizCodeScanFragment previousFragment = (QuizCodeScanFragment) getSupportFragmentManager().findFragmentByTag("QRCODE");
        if(previousFragment != null && previousFragment.isVisible())
            return;

        QuizCodeScanFragment scanFragment = new QuizCodeScanFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if(quickQuizCode != null) {
            scanFragment.setPendingQqc(quickQuizCode);
            quickQuizCode = null;
        }

        ft.replace(R.id.fl, scanFragment, "QRCODE");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Must run after setContentView; the header and item listeners are set once and the menu is
     * filled from the stored course list.
     */
    void setupNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        View view = navigationView.getHeaderView(0);

        view.setOnClickListener((v)->onNavHeaderClicked(v));

        navigationView.setNavigationItemSelectedListener((item)->onNavItemSelected(item));

        buildNavMenu();
    }


    /**
     * Rebuilds the whole drawer menu: a courses submenu with one entry per stored course plus the
     * register entry, then pending submissions, rate us, file bug and logout. onNavItemSelected
     * recognises the entries by these titles.
     */
    public void buildNavMenu(){

        Menu menu = navigationView.getMenu();

        menu.clear();
        SubMenu topChannelMenu = menu.addSubMenu(R.string.courses);
        try {
            Set<String> courses = PrefUtils.getCourseList();
            if (courses != null) {
                // The menu is cleared and the submenu recreated only when a course set exists; if
                // getCourseList throws, the submenu added above stays and receives just the
                // register entry.
                menu.clear();
                topChannelMenu = menu.addSubMenu(R.string.courses);
                for (String s : courses) {
                    MenuItem cMenuItem = topChannelMenu.add(s);
                    cMenuItem.setIcon(R.drawable.books_image);
                }
            }
        } catch (Exception e) {
        }

        MenuItem newMenuItem = topChannelMenu.add(getString(R.string.register_for_course));
        newMenuItem.setIcon(R.drawable.ic_add_course_black_24dp);

        // Only this entry is given a group and item id, both 123.
        menu.add(123, 123, 0, R.string.pending_quiz_submission).setIcon(R.mipmap.ic_pending_quiz);
        menu.add(R.string.nav_rate_us).setIcon(R.drawable.ic_stars_black_24dp);
        menu.add(R.string.file_bug).setIcon(R.drawable.ic_bug_report_black_24dp);
        MenuItem logoutMenuItem = menu.add(getString(R.string.logout_text));
        logoutMenuItem.setIcon(R.mipmap.ic_logout);
    }

    /**
     * Logs out only on YES; Cancel just closes the dialog.
     */
    public void showLogoutDialog(){
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to Logout?")
                .setPositiveButton("YES",(d,w)->onLogoutConfirmed(d,w))
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                }
                ).create().show();
    }

    /**
     * Skipped while the activity is finishing, since the dialog would then have no live window to
     * attach to.
     */
    public void showRollNoMissingDialog(){
        if(isFinishing()){
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Details Missing")
                .setMessage("Please update roll number to continue.")
                .setCancelable(true)
                .setPositiveButton("Set Roll no",(d, w)->onRollNoDialogConfirmed(d,w))
                .create().show();
    }

    public void showBugReportDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_bug)
                .setMessage("We do our best to give all users a smooth experience. If you've faced any bug or inconvenience, we apologize. We appreciate your feedback in helping us improve")
                .setPositiveButton("Provide feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        buildDebugReport();
                    }
                })//set positive button
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();//set negative button
    }

    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Attaches the zip that writeDebugFile wrote at the same path. The authority, the package name
     * plus .provider, must match the FileProvider declared for the app or getUriForFile throws,
     * and the read-grant flag lets the chosen mail app open the file.
     */
    void sendDebugEmail() {
        String rootPath = getExternalCacheDir().getAbsolutePath();
        String backup_dir = rootPath;
        if (!backup_dir.endsWith("/"))
            backup_dir += "/";

        String fullPath = backup_dir + "safe_debug_information.zip";

        final Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", new File(fullPath));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");

        String to[] = {"feedback@support.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, to);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on SAFE app ");
        intent.putExtra(Intent.EXTRA_TEXT, "Write your feedback below. \n");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, "Feedback for Safe"));
    }

    /**
     * Returns at once when the permission is already held; otherwise it shows the permission
     * fragment in R.id.fl on the back stack.
     */
    public void requestPermission(String permissionOptionTitle) {
        ArrayList<String> permissionList = new ArrayList<>(Arrays.asList(permissionOptionTitle));
        if(PermissionFragment.hasAllPermissions(this, permissionList))
            return;
        // The fragment removes itself through grantPermissions() only when permission is granted.
        PermissionFragment permissionFragment = PermissionFragment.newInstance(permissionList);
        permissionFragment.setCallback((allow)->{
            if(allow)
                permissionFragment.grantPermissions();
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl, permissionFragment, "perm_dialog");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Must run after setContentView; the home indicator becomes a menu icon, which
     * onOptionsItemSelected uses to open the drawer.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.courses);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
    }

    /**
     * Copies the current user's id into the username and the user's name into the session key,
     * using - for missing values, then fills the drawer header and loads the profile image. An
     * exception is logged and the remaining steps are skipped.
     */
    public void initUserDetails(){
        try {
            String username=null;
            String roll_no=null;

            if(OfflineQuizStore.getCurrentUser()!=null){
                username = OfflineQuizStore.getCurrentUser().getUserId();
                roll_no = OfflineQuizStore.getCurrentUser().getUserName();
            }

            if (roll_no == null)
                roll_no = "-";
            if (username == null)
                username = "-";
            PrefsManager.setUsername(username);
            PrefsManager.setSessionKey(roll_no);

            View view = navigationView.getHeaderView(0);

            ((TextView)view.findViewById(R.id.nav_header_name)).setText(PrefsManager.getSessionKey());

            ((TextView)view.findViewById(R.id.nav_header_rollno)).setText(PrefsManager.getRollNumber());

            String versionName = "";
            if (versionName.contains("a"))
                versionName = versionName.replace("a", "");

            AppConstants.serverSuffix = "";

            versionName = "Version: " + versionName;

            ((TextView)view.findViewById(R.id.tv_header_version)).setText(versionName);

            loadProfileImage();

        } catch (Exception e){
            Log.e("initUserDetails", "Problem:"+e.getMessage());
        }
    }

    /**
     * Swaps the shimmer placeholder and the course UI group; any exception is only logged.
     */
    public final void showLoading(final Boolean status) {
        try {
            if (status) {
                shimmerView.setVisibility(View.VISIBLE);
                restOfUi.setVisibility(View.GONE);
            } else {
                shimmerView.setVisibility(View.GONE);
                restOfUi.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            Log.e(CourseListActivity.class.getName(),e.getMessage());
        }
    }

    /**
     * Clears the stored login and course state and opens the PIN login, then unsubscribes from the
     * push topics and signs out of Google.
     */
    public void logout() {
        PrefUtils.setLoggedInAtLeastOnce(false);
        PrefsManager.removePref(null);
        PrefUtils.setCourseList(null);
        LoginPinActivity.startLoginPinActivity(this, false);

        PrefsManager.setRollNumber(null);
        PrefsManager.setSessionKey(null);
        PrefsManager.setPhotoUrl(null);
        PrefUtils.saveCourseItems(null);

       // The topics are read before the stored list is cleared below, and topicSet is reset so
       // that the next login subscribes again.
       final HashSet<String> oldTopics = new HashSet<String>(PrefUtils.getStringSet2("topic_list", new HashSet<String>()));
       topicSet = new HashSet<String>();

       // Unsubscribing runs on a new thread so the UI thread does not wait; each failure is
       // printed and the loop goes on.
       new Thread(new Runnable() {
           @Override
           public void run() {
               for(String topic:oldTopics){
                   try{
                       FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                   }catch (Exception e){
                       e.printStackTrace();
                   }
               }
           }
       }).start();

        PrefUtils.saveStringSet("topic_list", null);

        signOutGoogle();
    }

    /**
     * Signs out of the Google account held by the sign-in client; the completion result is
     * ignored.
     */
    private void signOutGoogle(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mGoogleSignInClient.signOut()
                .addOnCompleteListener(CourseListActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Handles two download replies told apart by cookie: google-photo saves the image and shows it
     * in the drawer header, and profile-get stores the roll number and name. Only replies other
     * than google-photo end the loading state.
     */
    @Override
    public void onUploadResult(String cookie, Response response, Integer sc){

        if (!cookie.equals("google-photo"))
            showLoading(false);

        if(cookie.equals("google-photo")) {
            try{
                Log.i("fetchUserImage",">>>response fail");
                final Bitmap bitmap;

                // Reads the whole body into a bitmap and closes it; a body that is not an image
                // gives null and the method returns, and a null response throws and is logged
                // below.
                bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.body().close();
                if (bitmap == null)
                    return;

                // Saved under the username plus image.png, the file name loadProfileImage looks
                // for, so a later start can skip the download.
                try (FileOutputStream out = new FileOutputStream(FileUtils.getInternalFile(PrefsManager.getUsername()+"image.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // PNG is a lossless format, the compression factor (100) is ignored
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The callback may not run on the main thread, so the header update is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        View view = navigationView.getHeaderView(0);
                        CircleImageView cImage= view.findViewById(R.id.circularImageId);
                        cImage.setImageBitmap(bitmap);
                    }
                });

            } catch (Exception e) {
                Log.e("fetchgoogleImage", "Some problem" + e.getMessage());
            }
        }
        if(cookie.equals("profile-get")){
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> jsonProfile;
            try {
                // A body that cannot be read is logged, and the method returns without changes.
                jsonProfile = gson.fromJson(response.body().string(), type);
            } catch (IOException e) {
                Log.e("profileGet", "Problem:" + e.getMessage());
                return;
            }


            // The roll number and name are stored only when the reply has an email field; the name
            // becomes the session key and the current user's user name, which is then saved.
            if(jsonProfile.containsKey("email")) {
                PrefsManager.setRollNumber((String) jsonProfile.get("rollno"));

                PrefsManager.setSessionKey((String) jsonProfile.get("name"));

                OfflineQuizStore.getCurrentUser().setUserName(PrefsManager.getSessionKey());
                OfflineQuizStore.saveCurrentUser();
            }
        }
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

    /**
     * Shows the cached header image when the file exists; otherwise starts a download of the
     * stored photo URL, whose reply arrives in onUploadResult as google-photo.
     */
    public void loadProfileImage(){
        try{

            File imageFile = new File(FileUtils.getInternalFilesDirectory()+"/"+PrefsManager.getUsername()+"image.png");
            if(imageFile.exists()) {
                final Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        View view = navigationView.getHeaderView(0);
                        CircleImageView cImage = view.findViewById(R.id.circularImageId);
                        cImage.setImageBitmap(bitmap);
                    }
                });
            } else{
                new HttpClient.ImageUploadTask().execute(PrefsManager.getPhotoUrl(), this, null, "google-photo");
            }
        }catch (Exception e){
            Log.i("fetchUserImage", "Error while fetching "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the messaging token asynchronously; on success it stores it under token in the
     * default shared preferences and passes it to PrefsManager.setInitStatus, and on failure it
     * does nothing.
     */
    private void registerPushToken(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult();
                PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("token",token).apply();
                PrefsManager.setInitStatus(token);
            }
        });
    }

    /**
     * Restarts every stored failed upload and counts the outcomes. The counters are reset per run,
     * so each success toast shows the number sent so far out of the total, for example Sent
     * submission 2/3. With no failed uploads nothing is reset or shown.
     */
    public void sendPendingSubmissions(){
        ArrayList<FailedUpload> failedUploads = PrefUtils.getFailedUploads();

        if(failedUploads.size() == 0)
            return;

        pendingSubmissionCount = failedUploads.size();
        sentSubmissionCount = 0;
        failedSubmissionCount = 0;

        showToast("Found "+pendingSubmissionCount+" Pending submissions");

        for(FailedUpload failedUpload:failedUploads){
            failedUpload.startUpload(new UploadCallback() {
                @Override
                public void onError(Exception e) {
                    failedSubmissionCount++;

                    showToast("Failed sending submission "+e.getMessage());
                }

                @Override
                public void onSuccess(String message) {
                    sentSubmissionCount++;
                    showToast("Sent submission "+sentSubmissionCount+"/"+pendingSubmissionCount);
                }
            });
        }
    }

    /**
     * The status listener is set before the sync starts, so the finish callback reaches this
     * activity. Loading stays visible until onSyncFinished runs refreshCourseList, which turns it
     * off.
     */
    public void syncQuizZips() {
        QuizZipSyncIntentService.setStatusListener(this);
        QuizZipSyncIntentService.startBackgroundSync(getApplicationContext());
        showLoading(true);
    }
}
