package com.lorretix.cse.arkenstone.safe_beta;

import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.await;
import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.latestDialog;
import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.startAndLogIn;
import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.tapDrawer;
import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceListActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceManager;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.CourseSelectionActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.AddCourseActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.AlarmNotifierForegroundService;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.ScheduleAlarmForCourse;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.HotspotTimerService;
import com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.profile.ProfileDetailsActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** The home screen's reminders, drawer and menus, and the older dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenusJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Lets posted work run (ButterKnife re-enables clicks by a post that must not be lost between tests). */
    @After
    public void settle() {
        ShadowLooper.idleMainLooper();
    }

    static Intent next(android.app.Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(LoginPinActivity.class.getName())
                && expected != LoginPinActivity.class)
            intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected, intent);
        if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void popup(CourseListActivity home, int position, int item) {
        RecyclerView list = home.findViewById(R.id.rv_course_list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_more_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().findItem(item);
        assertTrue(menuItem.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
    }

    @Test
    public void reminderServiceNotifiesAndOpensMarkAttendance() {
        // A QT course with a class every day of the coming days (CS101's timetable).
        JsonObject qt = server.server.state().getAsJsonArray("courses").get(0).getAsJsonObject().deepCopy();
        qt.addProperty("id", 9);
        qt.addProperty("code", "QT101");
        qt.addProperty("registration_code", "QT101REGLO");
        qt.addProperty("start_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        qt.addProperty("end_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L)));
        server.server.state().getAsJsonArray("courses").add(qt);
        server.server.user("student1").getAsJsonArray("courses").add("QT101");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        HomeJobsTest.otherServices.clear();
        RecyclerView list = startAndLogIn(3).get().findViewById(R.id.rv_course_list);
        list.scrollToPosition(2);
        await("QT101 card", () -> Screens.visibleTexts((android.app.Activity) list.getContext()).contains("QT101"));
        HomeJobsTest.runStartedServices();
        Intent reminder = HomeJobsTest.otherServices.stream()
                .filter(i -> i.getComponent().getClassName().equals(AlarmNotifierForegroundService.class.getName())).findFirst().get();
        ServiceController<AlarmNotifierForegroundService> service = Robolectric.buildService(AlarmNotifierForegroundService.class, reminder).create().startCommand(0, 1);
        assertEquals(15632, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Reminder For Attendance", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());

        // The alarm at the next QT101 class posts the attendance notification.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        List<Intent> reminders = scheduled.stream().map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> i.getComponent().getClassName().equals(ScheduleAlarmForCourse.class.getName())).collect(Collectors.toList());
        assertTrue(reminders.size() >= 2);
        Intent fired = reminders.get(0);
        assertEquals("QT101", fired.getStringExtra("course_name"));
        new ScheduleAlarmForCourse().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification attendance = shadowOf(notifications).getNotification(12986);
        assertEquals("Attendance QT101", shadowOf(attendance).getContentTitle());

        // Tapping it opens the home screen, which goes on to mark attendance for QT101.
        CourseListActivity home = Robolectric.buildActivity(CourseListActivity.class, shadowOf(attendance.contentIntent).getSavedIntent()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(notifications).getNotification(12986));
        Intent mark = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MarkAttendanceActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals("QT101", mark.getStringExtra("courseId"));
        assertTrue(mark.getBooleanExtra("start_attendance", false));
    }

    @Test
    public void drawerAndCourseMenusLeadWhereTheirCodeSays() throws Exception {
        CourseListActivity home = startAndLogIn(2).get();
        int cs101 = PrefUtils.getCourseItemsDetail().get(0).getCode().equals("CS101") ? 0 : 1;

        tapDrawer(home, "CS101");
        assertEquals("CS101", next(home, OfflineQuizListActivity.class).getStringExtra("course_code"));
        tapDrawer(home, home.getString(R.string.register_for_course));
        next(home, ProfileDetailsActivity.class);
        tapDrawer(home, home.getString(R.string.pending_quiz_submission));
        assertEquals(home.getString(R.string.no_pending_quiz_submissions), ShadowToast.getTextOfLatestToast());
        tapDrawer(home, home.getString(R.string.nav_rate_us));
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()), next(home, null).getData());

        popup(home, cs101, R.id.mi_view_marking);
        assertEquals("CS101", next(home, AttendanceListActivity.class).getStringExtra("courseId"));
        popup(home, cs101, R.id.mi_view_previous_quiz);
        assertEquals(1, next(home, PreviousSubmissionActivity.class).getIntExtra("courseId", 0));
        popup(home, cs101, R.id.mi_enter_classroom);
        assertTrue(next(home, OfflineQuizListActivity.class).getBooleanExtra("classroom", false));
        ((RecyclerView) home.findViewById(R.id.rv_course_list)).findViewHolderForAdapterPosition(1 - cs101).itemView.performClick();
        assertEquals("PH102", next(home, OfflineQuizListActivity.class).getStringExtra("course_code"));

        home.findViewById(R.id.scanner_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("QRCODE") instanceof QuizCodeScanFragment);

        // File a bug: the app's data zipped and handed to an e-mail app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapDrawer(home, home.getString(R.string.file_bug));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = next(home, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.toString().endsWith("safe_debug_information.zip"));
        assertTrue(new File(home.getExternalCacheDir(), "safe_debug_information.zip").length() > 0);   // the app's own storage
        assertTrue(!new File(android.os.Environment.getExternalStorageDirectory(), "safe_debug_information.zip").exists());
    }

    @Test
    public void olderDashboardFromHotspotNotification() {
        startAndLogIn(2);
        ServiceController<HotspotTimerService> hotspot = Robolectric.buildService(HotspotTimerService.class).create();
        Intent open = shadowOf(shadowOf(hotspot.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        EntryActivity entry = HomeJobsTest.openEntry(open);
        assertEquals("student1", ((TextView) entry.findViewById(R.id.tv_logged_in_user)).getText().toString());

        // Register to a course: name and roll number come filled in and locked.
        entry.findViewById(R.id.bt_register_to_course).performClick();
        AddCourseActivity add = Robolectric.buildActivity(AddCourseActivity.class, next(entry, AddCourseActivity.class)).setup().get();
        TextInputLayout name = add.findViewById(R.id.til_name), roll = add.findViewById(R.id.til_roll_num);
        assertEquals("Student One", name.getEditText().getText().toString());
        assertEquals("ROLL001", roll.getEditText().getText().toString());
        add.findViewById(R.id.bt_submit_course_registration).performClick();   // no code
        assertEquals("This feild is required", ((TextInputLayout) add.findViewById(R.id.til_course_registration_code)).getEditText().getError().toString());
        ShadowLooper.idleMainLooper();   // the click guard lets the next click through
        ((TextInputLayout) add.findViewById(R.id.til_course_registration_code)).getEditText().setText("nocode1lo");
        add.findViewById(R.id.bt_submit_course_registration).performClick();
        await("rejected", () -> HomeJobsTest.dialogMessage().equals("Failed:\nInvalid course registration code"));
        ShadowDialog.getLatestDialog().dismiss();
        server.server.user("student1").getAsJsonArray("courses").remove(new JsonPrimitive("PH102"));
        ((TextInputLayout) add.findViewById(R.id.til_course_registration_code)).getEditText().setText("ph102reglo");
        add.findViewById(R.id.bt_submit_course_registration).performClick();
        await("registered", () -> HomeJobsTest.dialogMessage().equals("Successful:\nRegistered for PH102"));

        // Online quiz -> course selection, whose change-password form posts the new password.
        entry.findViewById(R.id.tv_give_online_quiz).performClick();
        CourseSelectionActivity select = Robolectric.buildActivity(CourseSelectionActivity.class, next(entry, CourseSelectionActivity.class)).setup().get();
        viewWithText(select.getWindow().getDecorView(), "Change password").performClick();
        ((EditText) select.findViewById(R.id.new_password)).setText("newpass1");
        ((EditText) select.findViewById(R.id.confirm_password)).setText("newpass2");
        viewWithText(select.getWindow().getDecorView(), "Save password").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Password Mismatch", HomeJobsTest.snackbarText(select.findViewById(R.id.course_id)));
        ((EditText) select.findViewById(R.id.confirm_password)).setText("newpass1");
        viewWithText(select.getWindow().getDecorView(), "Save password").performClick();
        await("password", () -> server.server.user("student1").get("password").getAsString().equals("newpass1"));

        entry.findViewById(R.id.bt_logout).performClick();
        next(entry, LoginPinActivity.class);
        assertNull(PrefsManager.getStoredToken());
    }

    @Test
    public void courseCardStatusRules() {
        // PH102: the server verified a mark 7 hours ago (over the 6-hour cap). CS101: this device
        // marked just now, which the server has not yet recorded.
        HomeJobsTest.verifiedMark(server.server, "PH102", 7 * 3600000L);
        ActivityController<CourseListActivity> home = startAndLogIn(2);
        PrefUtils.saveString(AttendanceManager.attendanceKey("student1", "CS101"), AttendanceManager.formatIso(new Date()));
        home.pause().resume();
        await("pending", () -> Screens.visibleTexts(home.get()).contains("VERIFICATION PENDING"));
        int cs101 = PrefUtils.getCourseItemsDetail().get(0).getCode().equals("CS101") ? 0 : 1;
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        assertEquals("VERIFICATION PENDING", ((TextView) list.findViewHolderForAdapterPosition(cs101).itemView.findViewById(R.id.last_attendance_status)).getText().toString());
        TextView ph102 = list.findViewHolderForAdapterPosition(1 - cs101).itemView.findViewById(R.id.btn_mark_attendance);
        assertEquals("Mark Attendance", ph102.getText().toString());
    }

    @Test
    public void quickQuizLinkOpensTheQuiz() throws Exception {
        server.moveToBuiltInAddress();
        ActivityController<CourseListActivity> home = startAndLogIn(2);
        // The link's last path segment is the quick quiz code; the scanner takes it over and opens the quiz.
        home.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.server.url() + "api/quiz/qqc/AB7lo"))).resume();
        Intent[] opened = new Intent[1];
        await("quiz opened", () -> (opened[0] = shadowOf(home.get()).getNextStartedActivity()) != null
                && opened[0].getComponent() != null && opened[0].getComponent().getClassName().equals(OfflineQuizListActivity.class.getName()));
        assertEquals("CS101.quiz1", opened[0].getStringExtra("quiz_id"));
        assertEquals("QUIZAB", opened[0].getStringExtra("zip_password"));
    }

    @Test
    public void refreshUploadsAttendanceMarkedLocally() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<CourseListActivity> home = startAndLogIn(2);
        int ph102 = PrefUtils.getCourseItemsDetail().get(0).getCode().equals("PH102") ? 0 : 1;
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);

        // PH102 has no class now: the server refuses the mark and the app keeps it for later.
        list.findViewHolderForAdapterPosition(ph102).itemView.findViewById(R.id.btn_mark_attendance).performClick();
        Intent markIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(MarkAttendanceActivity.class.getName(), markIntent.getComponent().getClassName());
        home.pause();
        Robolectric.buildActivity(MarkAttendanceActivity.class, markIntent).setup();
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.13);
        here.setLongitude(72.91);
        shadowOf(location).simulateLocation(here);
        await("kept for later", () -> PrefUtils.hasAttendancePending("student1"));
        home.resume();
        await("marked locally", () -> Screens.visibleTexts(home.get()).contains("MARKED LOCALLY"));

        // The class is moved to now; refresh sends the kept mark.
        JsonArray courses = server.server.state().getAsJsonArray("courses");
        courses.get(1).getAsJsonObject().add("weekly_schedule", courses.get(0).getAsJsonObject().get("weekly_schedule").deepCopy());
        int before = server.server.attendance().size();
        home.get().findViewById(R.id.ib_refresh_button).performClick();
        HomeJobsTest.runStartedServices();
        await("uploaded", () -> !PrefUtils.hasAttendancePending("student1") && server.server.attendance().size() == before + 1);
        JsonObject sent = server.server.attendance().get(before).getAsJsonObject();
        assertEquals("PH102", sent.get("course").getAsString());
        assertEquals("student1", sent.get("user").getAsString());
        await("status from server", () -> !Screens.visibleTexts(home.get()).contains("MARKED LOCALLY"));
        await("sync done", () -> !home.get().findViewById(R.id.shimmer_view_container).isShown());
    }
}
