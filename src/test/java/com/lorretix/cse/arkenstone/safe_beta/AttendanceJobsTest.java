package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceListActivity;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.MarkAttendanceActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 12, student side: marking attendance (sent, or kept locally and uploaded later) and the records. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void login(String email, String code) {
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_email_id)).getEditText().setText(email);
        ((TextInputLayout) login.findViewById(R.id.til_code)).getEditText().setText(code);
        login.findViewById(R.id.login_btn).performClick();
        await("login", login::isFinishing);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Home screen after the refresh button's course sync, location on. */
    static ActivityController<CourseListActivity> homeScreen;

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

    @Test
    public void studentMarksAttendanceFromCourseCard() {
        login("student1@example.com", "4821lo");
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

    static void serverUrl(String url) {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("server_url", url).commit();
        HttpClient.initServerUrl(c);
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
        login("student1@example.com", "4821lo");
        CourseListActivity home = home();
        serverUrl("http://127.0.0.1:1/");
        CourseListActivity fromReminder = Robolectric.buildActivity(CourseListActivity.class,
                new Intent(home, CourseListActivity.class).putExtra("MARK_ATTENDANCE", "CS101")).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MarkAttendanceActivity mark = next(fromReminder, MarkAttendanceActivity.class);
        fix(mark);
        TextView status = mark.findViewById(R.id.tv_mark_attendance_status);
        await("kept locally", () -> status.getText().toString().contains("saved for submission later"));
        mark.finish();
        homeScreen.pause().resume();
        assertEquals("MARKED LOCALLY", statusOf(home, "CS101").getText().toString());

        serverUrl(server.server.url());
        ShadowPopupMenu.reset();
        card(home, "CS101").findViewById(R.id.btn_more_options).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mi_view_marking, 0);
        AttendanceListActivity list = next(home, AttendanceListActivity.class);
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
}
