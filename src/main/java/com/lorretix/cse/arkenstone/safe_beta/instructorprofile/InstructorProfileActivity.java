/*
 * Runs the instructor's attendance session. The instructor picks a course and a HH:MM:SS duration,
 * and the activity asks HotspotManager to start a Wi-Fi hotspot whose name and password are
 * derived from the course and the date. A broadcast receiver reacts when the hotspot really turns
 * on or off. When it turns on, a HotspotTimerService countdown starts and its ticks are written
 * back into the timer field; at zero the hotspot is stopped and the UI is reset once the broadcast
 * confirms it. Session state (started flag, course, timer text, end time) lives in PrefUtils so a
 * recreated activity can restore it, and delayed Handler runnables act as 10-second fallbacks that
 * send the user to the system tethering screen.
 */
package com.lorretix.cse.arkenstone.safe_beta.instructorprofile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.HintAdapter;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.hotspot.HotspotManager;
import com.lorretix.cse.arkenstone.safe_beta.utils.listeners.NotificationActionReceiver;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class InstructorProfileActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; each onCreate replaces it with a new manager
     * whose listener does nothing.
     */
    static HotspotManager hotspotManager;
    /**
     * Built on the thread that creates the activity, so every runnable posted here (the 10-second
     * fallbacks, the restore check, the permission check) runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Registered in onCreate and unregistered in onDestroy; this receiver is the only code that
     * changes hotspotOn.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                final int state = intent.getIntExtra("wifi_state", 0);
                // 13: hotspot enabled
                if (state == 13) {
                    // The hotspot is up: hide the progress view, start the countdown service, and
                    // rebuild ssid and password from selectedCourse so the notification shows the
                    // values for the current course.
                    showProgress(false);
                    hotspotOn = true;
                    startHotspotService();
                    generateCredentials(selectedCourse);
                    InstructorProfileActivity.this.showHotspotNotification();
                    // Cancels the 10-second fallback posted by start_attendance, because the
                    // hotspot came on by itself.
                    if (copyHotspotRunnable != null)
                        handler.removeCallbacks(copyHotspotRunnable);
                } else {
                    // Every state other than 13 lands here, including transitional ones; the
                    // session is torn down only if the hotspot had been seen on.
                    if (hotspotOn) {
                        showProgress(false);
                        stopAttendance();
                        // Cancels the pending reminder from scheduleHotspotOffCheck, because the
                        // hotspot has gone off.
                        if (hotspotOffRunnable != null)
                            handler.removeCallbacks(hotspotOffRunnable);
                    }
                    // Cleared on any state that is not enabled, so the next enable broadcast
                    // starts a fresh timer service.
                    InstructorProfileActivity.setStartAttendanceDone(false);
                    hotspotOn = false;
                }
            }
        }
    };
    Button attendanceButton;
    EditText timerText;
    TextView timeText;
    TextView attendanceStatus;
    /**
     * Fallback posted 10 seconds after a start request; it is built in onCreate and removed by the
     * receiver once the hotspot is enabled.
     */
    Runnable copyHotspotRunnable;
    /**
     * Reminder posted by scheduleHotspotOffCheck; the receiver removes it when the hotspot goes
     * off.
     */
    Runnable hotspotOffRunnable;
    boolean hotspotOn;
    /**
     * Original input type of the timer field. stopAttendance restores it after
     * markAttendanceStarted sets TYPE_NULL.
     */
    int timerInputType;
    /**
     * Last raw text read by parseTimerText.
     */
    String timerValue;
    /**
     * Set just before the tether settings screen is launched and consumed by the next onResume,
     * which checks whether the user actually changed the hotspot.
     */
    boolean enteringHotspotSettings = false;
    boolean leavingHotspotSettings = false;
    String selectedCourse;
    Timer timer;
    @BindView(R.id.attendance_start_form)
    Group attendance_start_form;
    @BindView(R.id.instructor_course_list)
    Spinner courseListSpinner;
    /**
     * Holds the real course names; the spinner shows them through a HintAdapter built with the
     * "Select Course" text.
     */
    ArrayAdapter<String> courseAdapter;
    String hotspotChannelId = "HOTSPOT_CREDENTIAL_NOTIFICATION_CHANNEL_ID";
    int notificationId = 1111;
    @BindView(R.id.http_progress)
    View progressView;
    /**
     * Set by generateCredentials and shown in the notification; both keep their old values if
     * generation throws.
     */
    String ssid;
    String password;

    /**
     * Stored in PrefUtils rather than a field, so the started state survives the activity being
     * destroyed and recreated.
     */
    public static boolean isStartAttendanceDone() {
        return PrefUtils.getBoolean2("StartAttendanceDone", false);
    }

    /**
     * Fills the adapter from the stored course list. If that list is empty or the selfie course
     * list is missing, it shows a placeholder and offers a background sync; onSyncFinished calls
     * this method again when the sync ends.
     */
    private void loadCourseSpinner() {
        Set<String> courseList = PrefUtils.getCourseList();
        final Set<String> setList = PrefUtils.getSelfieCourseList();
        if (courseList != null && courseList.size() != 0 && setList != null) {
            courseAdapter.clear();
            courseAdapter.addAll(courseList);
            // When a session is already running, the method preselects its course. The index found
            // in courseAdapter is shifted by one for the spinner, whose adapter is the HintAdapter
            // wrapper, and a course no longer in the list (-1) is left unselected.
            if (isStartAttendanceDone()) {
                String course = getStartedCourse();
                int pos = courseAdapter.getPosition(course);
                if (pos != -1)
                    courseListSpinner.setSelection(pos + 1, true);
            }
        } else {
            resetCourseAdapter();
            showConfirmDialog("Course list is empty. Press Ok to sync course list.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QuizZipSyncIntentService.startBackgroundSync(getApplicationContext());
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Leaves exactly one entry, the no-course message, which readSelectedCourse later recognises
     * and marks in red.
     */
    private void resetCourseAdapter() {
        courseAdapter.clear();
        courseAdapter.add(AppConstants.noCourseAvailableMessage);
        courseAdapter.notifyDataSetChanged();
    }

    public static void setStartAttendanceDone(boolean val) {
        PrefUtils.saveBoolean("StartAttendanceDone", val);
    }

    /**
     * Views must be looked up before loadCourseSpinner runs, and timerInputType is captured here,
     * before any locking changes it.
     */
    private void initViews() {
        timerText = findViewById(R.id.timerText);
        timerInputType = timerText.getInputType();
        attendanceButton = (Button) findViewById(R.id.start_attendance);
        attendanceStatus = (TextView) findViewById(R.id.attendance_status);

        loadCourseSpinner();
    }

    /**
     * On API 26 and later a notification needs this channel before it can be posted to
     * hotspotChannelId. Creating a channel that already exists does no harm, so this runs before
     * every notify.
     */
    private void createHotspotChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(hotspotChannelId, "Hotspot Credentials", importance);
            channel.setDescription("This channel is required to put hotspot username and password.");
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The dialog cannot be closed with back or an outside touch; Cancel only dismisses it.
     */
    public void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructorProfileActivity.this).setMessage(message)
                .setPositiveButton("OK", positiveButtonListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    /**
     * Returns the saved course only while the started flag is set, otherwise null, so a course
     * left over from a finished session is ignored.
     */
    public String getStartedCourse() {
        boolean sad = PrefUtils.getBoolean2("StartAttendanceDone", false);
        return sad ? PrefUtils.getString2("StartAttendanceCourse", null) : null;
    }

    /**
     * Returns -1 when no end time is stored; clearEndTime writes the same -1.
     */
    public long getAttendanceEndTime() {
        return PrefUtils.getLong2("AttendanceEndTime", -1);
    }

    /**
     * Converts HH:MM:SS into seconds, or returns -1 and sets an error on the field. Each part must
     * be exactly two characters; seconds and minutes must be below 60 and hours only non-negative,
     * so the largest accepted value is 99:59:59. Example: "01:05:30" gives 30 + 5*60 + 1*3600 =
     * 5730. Fewer than three parts, a one-digit part such as "1:05:00", or a non-numeric part all
     * end in the catch.
     */
    public long parseTimerText() {
        long elapseSeconds = 0;
        try {
            String regex = ":";
            timerValue = timerText.getText().toString();
            String[] strparts = timerValue.split(regex);
            long ss = strparts[2].length() == 2 ? Long.parseLong(strparts[2]) : -1;
            if (ss >= 60 || ss < 0)
                throw new Exception();
            elapseSeconds += ss;
            long min = strparts[1].length() == 2 ? Long.parseLong(strparts[1]) : -1;
            if (min < 0 || min >= 60)
                throw new Exception();
            elapseSeconds += (min * 60);
            long hr = strparts[0].length() == 2 ? Long.parseLong(strparts[0]) : -1;
            if (hr < 0)
                throw new Exception();
            elapseSeconds += (hr * 3600);
            return elapseSeconds;
        } catch (Exception e) {
            timerText.setError("Time format should be HH:MM:SS");
            elapseSeconds = -1;
        }
        return elapseSeconds;
    }

    /**
     * Opens the system tethering screen by its explicit settings component. The flag makes
     * onResume check, on return, whether the hotspot was turned on.
     */
    public void openHotspotSettings() {
        enteringHotspotSettings = true;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the same screen as openHotspotSettings, but the flag makes onResume warn if the
     * hotspot is still on.
     */
    public void openHotspotSettingsToStop() {
        leavingHotspotSettings = true;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Milliseconds since the stored end time. A positive value means the attendance time is
     * already over and a negative one means time remains; -1 is returned when no end time is
     * stored.
     */
    public long getElapsedMillis() {
        long endTime = getAttendanceEndTime();
        if (endTime == -1)
            return -1;
        long millis = -1;
        try {
            millis = Calendar.getInstance().getTime().getTime() - endTime;
        } catch (Exception e) {
        }
        return millis;
    }

    /**
     * A null argument leaves the stored value untouched, so a tick with no course selected still
     * saves the timer text.
     */
    public void saveAttendanceState(String course, String timer) {
        if (course != null)
            PrefUtils.saveString("StartAttendanceCourse", course);
        if (timer != null)
            PrefUtils.saveString("StartAttendanceTimerText", timer);
    }

    /**
     * Derives hotspot credentials that stay the same for a given organisation, course and day.
     * SHA-256 of "course-dd-MM-yyyy" (date in the Asia/Kolkata zone) is written as 64 hex digits.
     * The name is organisation-course plus hex digits 1 to 4, and the password is the last 8 hex
     * digits, both uppercased. For course "cs101" the name is the organisation, then "-CS101-",
     * then four hex characters.
     */
    public void generateCredentials(String courseName) {
        try {
            Date d = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd-MM-yyyy");
            simpleDateformat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            String date = simpleDateformat.format(d);
            String serMess = courseName + "-" + date;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(serMess.getBytes());

            // Sign 1 makes the digest a positive number. toString(16) drops leading zeros, so the
            // loop pads back to 64 digits and the substring positions stay fixed.
            BigInteger bigInteger = new BigInteger(1, bytes);
            String accessKey = bigInteger.toString(16);
            while (accessKey.length() < 64)
                accessKey = "0" + accessKey;

            String mid = accessKey.substring(1, 5);
            ssid = (PrefsManager.getSelectedOrganisation() + "-" + courseName + "-" + mid).toUpperCase();
            password = accessKey.substring(accessKey.length() - 8, accessKey.length()).toUpperCase();
        } catch (Exception e) {
            System.out.println("Exception thrown for incorrect algorithm: " + e);
        }
    }

    /**
     * Posts a notification with two actions that broadcast COPY to NotificationActionReceiver, one
     * carrying ssid and one carrying password. It must run after generateCredentials so both
     * values are set.
     */
    public void showHotspotNotification() {
        Intent intent1 = new Intent(this, NotificationActionReceiver.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent1.setAction("COPY");
        intent1.putExtra("ClipboardData", ssid);

        PendingIntent pendingIntent = null;
        // Android 12 and later require a mutability flag on PendingIntents, hence FLAG_IMMUTABLE
        // there.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, flag);
        } else
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, flag);

        Intent intent2 = new Intent(this, NotificationActionReceiver.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.setAction("COPY");
        intent2.putExtra("ClipboardData", password);

        PendingIntent pendingIntent2 = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
            // Request code 1 differs from the first intent's 0. Both intents have the same action
            // and component, so with equal codes FLAG_UPDATE_CURRENT would overwrite the first
            // intent's extras and both buttons would copy the password.
            pendingIntent2 = PendingIntent.getBroadcast(this, 1, intent2, flag);
        } else
            pendingIntent2 = PendingIntent.getBroadcast(this, 1, intent2, flag);

        String contentText = "Hotspot Name : " + ssid + "\n" + "Password : " + password;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, hotspotChannelId)
                .setSmallIcon(R.mipmap.ic_safe_icon_br)
                .setContentTitle("Hotspot Credentials")
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(0)
                .addAction(R.color.cardview_dark_background, "Copy \"" + ssid + "\"", pendingIntent)
                .addAction(R.color.cardview_dark_background, "Copy \"" + password + "\"", pendingIntent2);
        createHotspotChannel();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * true hides the start form and fades the progress view in. false shows the form and hides the
     * progress view at once before fading it out. The end listener sets the final visibility from
     * the same flag.
     */
    public final void showProgress(final Boolean show) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
            attendance_start_form.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            attendance_start_form.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        }
    }

    /**
     * Locks the course and timer inputs and turns the button into a stop control; start_attendance
     * decides what a tap does by comparing this button text. The end time is saved only when none
     * is stored, so restoring a running session keeps its original deadline.
     */
    public void markAttendanceStarted() {
        attendanceButton.setText("Stop Attendance");
        timerText.setInputType(InputType.TYPE_NULL);
        readSelectedCourse();
        courseListSpinner.setEnabled(false);
        timerText.setEnabled(false);

        attendanceStatus.setText("Attendance Started.");
        attendanceStatus.setTextColor(Color.GREEN);
        if (getAttendanceEndTime() == -1)
            saveEndTime();
    }

    /**
     * Gives the hotspot 10 seconds to go off after a stop request. If the receiver has not removed
     * this runnable and hotspotOn is still true, the user is asked to turn the hotspot off in
     * settings.
     */
    public void scheduleHotspotOffCheck() {
        hotspotOffRunnable = new Runnable() {
            public void run() {
                if (hotspotOn) {
                    showProgress(false);
                    showAlertDialog("Turn off hotspot to Stop attendance. Press Ok to go hotspot screen.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openHotspotSettingsToStop();
                        }
                    });
                }
            }
        };

        handler.postDelayed(hotspotOffRunnable, 10 * 1000);
    }

    /**
     * Credentials are generated before the start request so the hotspot uses the derived name and
     * password. start_attendance ignores the returned flag and waits instead for the broadcast or
     * the 10-second fallback.
     */
    public boolean startHotspotWithCredentials(String course) {
        try {
            generateCredentials(course);
            boolean checkForHotspot = hotspotManager.startHotspot(this, ssid, password);
            return checkForHotspot;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Called by the receiver once the hotspot is seen going off. It unlocks the inputs, stops the
     * countdown service, stores 00:05:00 as the timer text and sets the end time back to -1, so
     * the next start needs a fresh deadline.
     */
    public void stopAttendance() {
        attendanceStatus.setText("");
        attendanceButton.setText("Start Attendance");
        timerText.setEnabled(true);
        courseListSpinner.setEnabled(true);
        timerText.setInputType(timerInputType);
        stopService(new Intent(this, HotspotTimerService.class));
        showAttendanceCompleteDialog("Attendance Complete. Instructor should go to web interface and call out students with low surety level.", false);
        // Only a fully elapsed timer is reset in the field; a stop with time remaining keeps the
        // shown value, while the stored text is always 00:05:00.
        if (timerText.getText().toString().equals("00:00:00"))
            timerText.setText("00:05:00");
        saveAttendanceState(selectedCourse, "00:05:00");
        clearEndTime();
    }

    /**
     * The deadline in epoch milliseconds is now plus the entered duration; "00:05:00" adds 300 *
     * 1000 = 300000 ms.
     */
    public void saveEndTime() {
        long endMillis = Calendar.getInstance().getTime().getTime() + (parseTimerText() * 1000);
        PrefUtils.saveLong("AttendanceEndTime", endMillis);
    }

    /**
     * Order matters: views are bound before the adapter is attached, and courseAdapter exists
     * before initViews calls loadCourseSpinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_profile);
        ButterKnife.bind(this);
        courseAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
        courseAdapter.setDropDownViewResource(R.layout.spinner_item);
        HintAdapter spinnerArrayAdapter = new HintAdapter(
                courseAdapter,
                R.layout.spinner_hint_row_item,
                getApplicationContext(),
                "Select Course"
        );
        courseListSpinner.setAdapter(spinnerArrayAdapter);

        initViews();
        hotspotManager = new HotspotManager(new HotspotManager.HotspotListener() {
            @Override
            public void onStateChanged(HotspotManager.HotspotState state) {
                if (state == HotspotManager.HotspotState.STARTED) {

                } else if (state == HotspotManager.HotspotState.STOPPED) {

                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.registerReceiver(wifiStateReceiver, filter);
        // Each tick from HotspotTimerService rewrites the timer field and stores it. Example:
        // 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
        HotspotTimerService.setListener(new HotspotTimerService.TimeListener() {
            @Override
            public void onTimeUpdate(long millisUntilFinished) {
                if (timerText != null) {
                    String text = String.format(
                            "%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                    );
                    timerText.setText(text);
                    saveAttendanceState(selectedCourse, text);
                }
                // At zero the hotspot is stopped. The receiver resets the UI when the hotspot
                // reports off, and scheduleHotspotOffCheck prompts the user if it stays on.
                if (millisUntilFinished <= 0) {
                    hotspotManager.stopHotspot(getApplicationContext());
                    if (InstructorProfileActivity.this.timer != null) {
                        InstructorProfileActivity.this.timer.cancel();
                        InstructorProfileActivity.this.timer.purge();
                    }
                    scheduleHotspotOffCheck();
                }
            }
        });
        // Runs 10 seconds after a start request. If the hotspot is still not on, it shows the
        // credential notification, copies HotspotManager's SSID to the clipboard and sends the
        // user to the tethering screen to set the hotspot by hand.
        copyHotspotRunnable = new Runnable() {
            public void run() {
                if (!hotspotOn) {
                    showProgress(false);
                    try {
                        InstructorProfileActivity.this.showHotspotNotification();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(hotspotManager.getSsid(), hotspotManager.getSsid());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), "Copied " + hotspotManager.getSsid() + " to Clipboard", Toast.LENGTH_LONG).show();

                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Not able to copy " + hotspotManager.getSsid() + " to Clipboard", Toast.LENGTH_LONG).show();
                    }
                    showAlertDialog("Application is not able to start wifi hotspot on your device.\n Kindly set the wifi name to " + hotspotManager.getSsid() + " .\nOk will redirect you to wifi hotspot screen.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openHotspotSettings();
                        }
                    });
                }
            }
        };
        setTitle("Start Attendance");

        // Restores a running session after recreation. It runs 100 ms later instead of inline and
        // reads hotspotOn, which only the receiver sets. If the stored deadline has passed while
        // the hotspot is on, the user is asked to stop attendance.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isStartAttendanceDone())
                    markAttendanceStarted();
                long elapsedTime = getElapsedMillis();
                if (elapsedTime > 0 && hotspotOn) {
                    timerText.setText("00:00:00");
                    showAlertDialog("Attendance time is already up. Press Ok to Stop Attendance.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(true);
                            hotspotManager.stopHotspot(getApplicationContext());
                            scheduleHotspotOffCheck();
                        }
                    });
                }
            }
        }, 100);

        // A static listener, cleared in onDestroy; it refreshes the course list once a background
        // sync ends, whether or not it succeeded.
        QuizZipSyncIntentService.setStatusListener(new QuizZipSyncIntentService.SyncStatusCallback() {
            @Override
            public void onSyncFinished(boolean success) {
                InstructorProfileActivity.this.loadCourseSpinner();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_instructor_profile, menu);
        return true;
    }

    /**
     * Releases the receiver and sets both static listeners to null so they no longer reference
     * this activity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(this.wifiStateReceiver);
        HotspotTimerService.setListener(null);
        QuizZipSyncIntentService.setStatusListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the student profile item does anything (it closes this screen), yet every item is
        // reported as handled.
        if (id == R.id.action_student_profile) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Unchecks the switch so that, after returning from MarkAttendanceActivity, it is off and
        // ready to be toggled again.
        Switch attendanceSwitch = (Switch) findViewById(R.id.attendance_switch);
        if (attendanceSwitch.isChecked()) {
            attendanceSwitch.setChecked(false);
        }
        // Set by openHotspotSettings; if the user came back without enabling the hotspot, the
        // prompt is shown again.
        if (enteringHotspotSettings) {
            enteringHotspotSettings = false;
            if (!hotspotOn) {
                showAlertDialog("You did not turn on Hotspot with" + hotspotManager.getSsid() + ".To start attendance hotspot is compulsory from Instructor.Press Ok to go back to that screen.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openHotspotSettings();
                    }
                });
            }
        }
        if (leavingHotspotSettings) {
            leavingHotspotSettings = false;
            if (hotspotOn) {
                showAlertDialog("You did not turn off Hotspot. Attendance will continue.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }
        // After one second, asks again for write-settings access if it is still missing; that
        // dialog can only be closed through OK.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!PermissionUtils.canWriteSettings(InstructorProfileActivity.this))
                    showPermissionDialog("This interface requires special system setting access to go ahead.\n Kindly go ahead and give the required permission.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionUtils.requestWriteSettings(InstructorProfileActivity.this);
                        }
                    });
            }
        }, 1000);

        super.onResume();
    }

    /**
     * Shows the timer dialog and keeps its text view in timeText.
     */
    public void showAttendanceDialog(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.timer_dialog);
        timeText = (TextView) dialog.findViewById(R.id.time_text);
        Button close_dialog = (Button) dialog.findViewById(R.id.hide_dialog);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The button text holds the session state. On "Stop Attendance" the tap asks to stop the
     * hotspot and then waits for the broadcast. Otherwise a selected course and a valid timer
     * start the hotspot and post the 10-second fallback. A timer that fails parsing does nothing
     * beyond the field error.
     */
    @OnClick(R.id.start_attendance)
    public void start_attendance(View view) {
        try {
            PermissionUtils.requestWriteSettings(this);
            if (attendanceButton.getText().toString().equals("Stop Attendance")) {
                showAlertDialog("Do you really want to Stop Attendance?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        hotspotManager.stopHotspot(getApplicationContext());
                        scheduleHotspotOffCheck();
                    }
                });

            } else {
                // read selected course
                readSelectedCourse();
                // readSelectedCourse has already marked the spinner when nothing is selected.
                if (selectedCourse == null)
                    return;
                if (parseTimerText() != -1) {
                    showProgress(true);
                    startHotspotWithCredentials(selectedCourse);
                    handler.postDelayed(copyHotspotRunnable, 10 * 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the checked state opens the marking screen; onResume unchecks the switch again.
     */
    @OnClick(R.id.attendance_switch)
    public void switchToMarkAttendance(View view) {
        Switch attendanceSwitch = (Switch) findViewById(R.id.attendance_switch);
        if (attendanceSwitch.isChecked()) {
            Intent markActivityIntent = new Intent(this, MarkAttendanceActivity.class);
            startActivity(markActivityIntent);
        }
    }

    /**
     * The countdown service starts only when no session is marked started, so a repeated enable
     * broadcast does not restart a running countdown. It is stopped first so a fresh start
     * receives the new timeLeft in milliseconds; "00:05:00" gives 300000.
     */
    public void startHotspotService() {
        if (!isStartAttendanceDone()) {
            Intent intent = new Intent(this, HotspotTimerService.class);
            stopService(intent);
            intent.putExtra("timeLeft", parseTimerText() * 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        }
        setStartAttendanceDone(true);
        markAttendanceStarted();
    }

    /**
     * Reads the spinner choice into selectedCourse. A null or placeholder choice is marked in red
     * with an error on the shown view, but the value is kept as read.
     */
    public void readSelectedCourse() {
        selectedCourse = (String) courseListSpinner.getSelectedItem();
        if (selectedCourse == null
                || selectedCourse.equals(AppConstants.noCourseAvailableMessage)) {
            TextView slv = (TextView) courseListSpinner.getSelectedView();
            if (slv != null) {
                slv.setError("");
                slv.setTextColor(Color.RED);
                if (selectedCourse == null)
                    slv.setText(AppConstants.noCourseSelectedMessage);
                else
                    slv.setText(AppConstants.noCourseAvailableMessage);
            }
        }
    }

    /**
     * -1 is the "no end time" value that getAttendanceEndTime and getElapsedMillis check for.
     */
    public void clearEndTime() {
        PrefUtils.saveLong("AttendanceEndTime", -1);
    }

    /**
     * flag chooses Retry over Cancel for the second button, and only Retry runs initViews again,
     * which reloads the course list; OK just closes the dialog.
     */
    public void showAttendanceCompleteDialog(String message, final boolean flag) {
        String s = flag ? "Retry" : "Cancel";
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructorProfileActivity.this).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (flag)
                            initViews();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    /**
     * If building or showing the dialog throws, the message is shown as a short Toast instead, so
     * it still reaches the user.
     */
    public void showAlertDialog(String message, DialogInterface.OnClickListener positiveButtonListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(InstructorProfileActivity.this).setMessage(message)
                    .setPositiveButton("OK", positiveButtonListener)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false);
            builder.show();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog has only an OK button and cannot be cancelled, so the user must go through the
     * permission request to close it.
     */
    public void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InstructorProfileActivity.this).setMessage(message)
                .setPositiveButton("OK", positiveButtonListener)
                .setCancelable(false);
        builder.show();
    }
}
