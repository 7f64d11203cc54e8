package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceCache;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceListActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.InstructorTokenGenerationActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.ScheduleAlarmForCourse;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.BluetoothScanService;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.HotspotTimerService;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.InstructorProfileActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Marking attendance (sent, or kept locally and uploaded later), the records, instructor tokens and hotspot, the Bluetooth scan. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    static void await(String what, BooleanSupplier done) {
        HomeJobsTest.await(what, done);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ActivityController<CourseListActivity> homeScreen;

    /** Home screen after the refresh button's course sync, location on. */
    static CourseListActivity home() {
        homeScreen = Robolectric.buildActivity(CourseListActivity.class).setup();
        CourseListActivity home = homeScreen.get();
        home.findViewById(R.id.ib_refresh_button).performClick();
        Intent sync = shadowOf(home).getNextStartedService();
        while (sync != null && !QuizZipSyncIntentService.class.getName().equals(sync.getComponent().getClassName()))
            sync = shadowOf(home).getNextStartedService();
        Robolectric.buildIntentService(QuizZipSyncIntentService.class, sync).create().handleIntent();
        RecyclerView rv = home.findViewById(R.id.rv_course_list);
        await("course cards", () -> rv.getAdapter().getItemCount() > 0);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return home;
    }

    static View card(CourseListActivity home, String code) {
        RecyclerView rv = home.findViewById(R.id.rv_course_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (code.equals(((TextView) rv.getChildAt(i).findViewById(R.id.course_id)).getText().toString()))
                return rv.getChildAt(i);
        throw new AssertionError("no card " + code);
    }

    static void fix(Activity a) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(19.1334);
        l.setLongitude(72.9133);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Card button, location fix, mark sent; back home the card shows the mark pending, then the server's state. */
    @Test
    public void studentMarksAttendanceFromCourseCard() {
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        CourseListActivity home = home();
        card(home, "CS101").findViewById(R.id.btn_mark_attendance).performClick();
        MarkAttendanceActivity mark = next(home, MarkAttendanceActivity.class);
        fix(mark);
        TextView status = mark.findViewById(R.id.tv_mark_attendance_status);
        await("mark sent", () -> status.getText().toString().startsWith("Attendance marked successfully"));
        System.out.println("Mark screen: " + Screens.visibleTexts(mark));
        assertEquals("VERIFIED", server.server.state().getAsJsonArray("attendance").get(1).getAsJsonObject().get("state").getAsString());

        mark.finish();
        homeScreen.pause().resume();
        assertEquals("VERIFICATION PENDING", statusOf(home, "CS101").getText().toString());
        statusOf(home, "CS101").performClick();   // refetch the server's list
        await("card verified", () -> statusOf(home, "CS101").getText().toString().equals("VERIFIED"));
    }

    static Button statusOf(CourseListActivity home, String code) {
        return card(home, code).findViewById(R.id.last_attendance_status);
    }

    static List<String> records(AttendanceListActivity list) {
        RecyclerView rv = list.findViewById(R.id.rv_attendanceList);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(String.join(" | ", listOf(rv.getChildAt(i))));
        return rows;
    }

    static List<String> listOf(View row) {
        List<String> t = new ArrayList<>();
        for (int id : new int[]{R.id.tv_date, R.id.tv_state, R.id.attendance_reason})
            t.add(((TextView) row.findViewById(id)).getText().toString());
        return t;
    }

    /** From the reminder, server unreachable: kept as marked locally, listed with the server's records, uploaded later. */
    @Test
    public void markFromReminderKeptLocallyListedThenUploaded() {
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        CourseListActivity home = home();
        ServerRule.pointApp("http://127.0.0.1:1/");
        home.sendBroadcast(new Intent(home, ScheduleAlarmForCourse.class).putExtra("course_name", "CS101"));
        ShadowLooper.idleMainLooper();
        Notification reminder = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ScheduleAlarmForCourse.NOTIFICATION_ID);
        CourseListActivity fromReminder = Robolectric.buildActivity(CourseListActivity.class,
                shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MarkAttendanceActivity mark = next(fromReminder, MarkAttendanceActivity.class);
        fix(mark);
        TextView status = mark.findViewById(R.id.tv_mark_attendance_status);
        await("kept locally", () -> status.getText().toString().contains("saved for submission later"));
        mark.finish();
        homeScreen.pause().resume();
        assertEquals("MARKED LOCALLY", statusOf(home, "CS101").getText().toString());

        ServerRule.pointApp(server.server.url());
        card(home, "CS101").findViewById(R.id.btn_more_options).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mi_view_marking, 0);
        AttendanceListActivity list = next(home, AttendanceListActivity.class);
        shadowOf(list).clickMenuItem(R.id.id_refresh_attendance_list);   // two refreshes in a row
        shadowOf(list).clickMenuItem(R.id.id_refresh_attendance_list);
        HistoryJobsTest.backgroundTasksDone();
        await("server records", () -> records(list).size() == 2);
        assertTrue(records(list).get(0), records(list).get(0).contains("MARKED LOCALLY | NOT CONNECTED TO SERVER"));
        assertEquals("01-01-2024 , 09:30:00 | VERIFIED | ", records(list).get(1));

        statusOf(home, "CS101").performClick();   // upload the pending marks
        await("uploaded", () -> server.server.state().getAsJsonArray("attendance").size() == 2);
        shadowOf(list).clickMenuItem(R.id.id_refresh_attendance_list);
        await("refreshed", () -> records(list).size() == 2 && records(list).get(1).contains("| VERIFIED |"));
        System.out.println("Records: " + records(list));
        assertTrue(records(list).get(0).startsWith("01-01-2024"));
    }

    @Test
    public void instructorGeneratesAndUploadsToken() {
        HomeJobsTest.logIn(null, "prof1@example.com", "9077lo");
        CourseListActivity home = home();
        card(home, "CS101").findViewById(R.id.btn_mark_attendance).performClick();
        InstructorTokenGenerationActivity tokens = next(home, InstructorTokenGenerationActivity.class);
        tokens.findViewById(R.id.bt_generate_token).performClick();
        TextView status = tokens.findViewById(R.id.tv_token_status);
        await("upload", () -> status.getText().toString().equals("All tokens are uploaded!"));
        System.out.println("Token screen: " + Screens.visibleTexts(tokens));
        JsonObject sent = server.server.records("audio_tokens").get(0);
        assertEquals(((TextView) tokens.findViewById(R.id.tv_attendance_token)).getText().toString(), sent.get("token").getAsString());
        assertEquals("CS101", sent.get("course").getAsString());
        assertEquals("5", sent.get("validity_duration").getAsString());
        assertTrue(AttendanceCache.loadTokens("CS101").isEmpty());
    }

    static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Instructor hotspot: a mistyped timer is refused, then derived SSID/password, the timed service with its notification, the copy actions. */
    @Test
    public void instructorRunsAttendanceHotspot() throws Exception {
        HomeJobsTest.logIn(null, "prof1@example.com", "9077lo");
        home();
        EntryActivity entry = HomeJobsTest.openEntry(null);
        entry.findViewById(R.id.mark_attendance).performClick();
        InstructorProfileActivity profile = next(entry, InstructorProfileActivity.class);
        Spinner courses = profile.findViewById(R.id.instructor_course_list);
        for (int i = 0; i < courses.getAdapter().getCount(); i++)
            if ("CS101".equals(courses.getAdapter().getItem(i))) courses.setSelection(i);
        EditText timerText = profile.findViewById(R.id.timerText);
        timerText.setText("2:00");   // mistyped: refused, and the form stays for the correction
        profile.findViewById(R.id.start_attendance).performClick();
        ShadowLooper.idleMainLooper();   // ButterKnife takes the next click once this one is done
        assertEquals("Time format should be HH:MM:SS", timerText.getError().toString());
        assertTrue(timerText.isShown() && profile.findViewById(R.id.start_attendance).isShown());
        timerText.setText("00:05:00");
        profile.findViewById(R.id.start_attendance).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);   // the app cannot switch the AP on (Android O+): SSID copied

        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String hex = sha256Hex("CS101-" + day.format(new Date()));
        String ssid = (PrefsManager.getSelectedOrganisation() + "-CS101-" + hex.substring(1, 5)).toUpperCase();
        String password = hex.substring(56).toUpperCase();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ssid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        NotificationManager nm = (NotificationManager) profile.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification credentials = shadowOf(nm).getNotification(1111);
        credentials.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the instructor turns the access point on by hand: the timed service starts
        profile.sendStickyBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        ShadowLooper.idleMainLooper();
        Intent timer = shadowOf(profile).getNextStartedService();
        assertEquals(HotspotTimerService.class.getName(), timer.getComponent().getClassName());
        Robolectric.buildService(HotspotTimerService.class, timer).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:04:58", shadowOf(shadowOf(nm).getNotification(786)).getContentTitle().toString());
        System.out.println("Hotspot " + ssid + " screen: " + Screens.visibleTexts(profile));
        assertTrue(Screens.visibleTexts(profile).contains("Attendance Started."));

        profile.sendStickyBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        ShadowLooper.idleMainLooper();
        assertEquals("Attendance Complete", shadowOf(shadowOf(nm).getNotification(786)).getContentText().toString());
    }

    /** Course CS742 (the one the code names) with a running quiz, student1 enrolled: added to the server's state. */
    void addCs742() {
        JsonObject st = server.server.state();
        JsonObject course = st.getAsJsonArray("courses").get(0).getAsJsonObject().deepCopy();
        course.addProperty("id", 742);
        course.addProperty("code", "CS742");
        st.getAsJsonArray("courses").add(course);
        JsonObject quiz = st.getAsJsonArray("quizzes").get(2).getAsJsonObject().deepCopy();
        quiz.addProperty("id", "CS742.quiz1");
        quiz.addProperty("course", "CS742");
        quiz.addProperty("start_time", "2020-01-01T00:00:00Z");
        quiz.addProperty("end_time", "2099-12-31T00:00:00Z");
        st.getAsJsonArray("quizzes").add(quiz);
        server.server.user("student1").getAsJsonArray("courses").add("CS742");
    }

    static void countdown(Context c, long millisLeft) {
        c.sendBroadcast(new Intent("com.lorretix.cse.arkenstone.quiz_countdown_br").setPackage(c.getPackageName())
                .putExtra("countdown", millisLeft));
        ShadowLooper.idleMainLooper();
    }

    /** Quiz of CS742: discoverable asked, BluetoothScanService scans rounds of the countdown, logs what it found, restores Bluetooth. */
    @Test
    public void bluetoothScanDuringCs742Quiz() {
        addCs742();
        QuizListActivity list = QuizTakeJobsTest.startFromList("CS742");
        Intent discoverable = shadowOf(list).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(list).receiveResult(discoverable, 600, null);
        Intent scan = shadowOf(list).getNextStartedService();
        assertEquals(BluetoothScanService.class.getName(), scan.getComponent().getClassName());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("Phone");
        Robolectric.buildService(BluetoothScanService.class, scan).create().startCommand(0, 1);
        String user = OfflineQuizStore.getCurrentUser().getUserId();
        assertEquals(user, adapter.getName());   // seen by the others under the user's id
        countdown(list, 470000);   // first minute of the 8-minute window: round 0 runs
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).setPackage(list.getPackageName())
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        ShadowLooper.idleMainLooper();
        countdown(list, 410000);   // round 1 is set up
        countdown(list, 409000);   // ... and runs: what was found is logged
        assertTrue(PrefUtils.getAllPrefs().toString().contains("44:55#-60"));
        countdown(list, 230000);   // round 4, which always scans, is set up
        countdown(list, 229000);   // ... and runs: the adapter is prepared again
        countdown(list, 170000);   // past the 5 scan minutes: finished
        assertEquals("Phone", adapter.getName());   // the phone's own name, not the user id of a later round
        assertFalse(adapter.isEnabled());
    }
}
