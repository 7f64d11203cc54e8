package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceCache;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceManager;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceToken;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.TokenUploadCallback.UploadResult;
import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.TokenUploader;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The rules the attendance jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRulesTest {
    @Rule
    public ServerRule server = new ServerRule();

    static Date at(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    /** Weekly slots from the first matching weekday up to (not on) end_date, extra slots, and the next-slot delta. */
    @Test
    public void timetableSlotsAndNextSlotDelta() throws Exception {
        AttendanceResponse.Course course = new Gson().fromJson("{\"error\":0,\"result\":[{\"code\":\"X1\","
                + "\"start_date\":\"2099-01-01\",\"end_date\":\"2099-01-15\",\"weekly_schedule\":["
                + "{\"day\":\"Mon\",\"stime\":\"09:00\",\"etime\":\"10:00\"},{\"day\":\"Thu\",\"stime\":\"08:00\",\"etime\":\"09:00\"}],"
                + "\"extra_class_schedule\":[{\"date\":\"2099-01-10\",\"stime\":\"14:00\",\"etime\":\"15:00\"}]}]}",
                AttendanceResponse.class).getResult().get(0);
        assertEquals(5, course.getAllSlots().size());   // Mon 5th, 12th; Thu 1st, 8th (not the 15th); extra 10th
        assertEquals(3600, course.getNextSlotDelta(at("2099-01-05 08:00")));
        assertEquals(0, course.getNextSlotDelta(at("2099-01-05 09:30")));
        assertEquals(-1800, course.getNextSlotDelta(at("2099-01-05 10:30")));
        assertEquals(0, course.getNextSlotDelta(at("2099-01-10 14:59")));

        AttendanceResponse.Course past = new Gson().fromJson("{\"error\":0,\"result\":[{\"code\":\"X2\","
                + "\"start_date\":\"2020-01-01\",\"end_date\":\"2020-02-01\",\"weekly_schedule\":["
                + "{\"day\":\"Mon\",\"stime\":\"09:00\",\"etime\":\"10:00\"}],\"extra_class_schedule\":[]}]}",
                AttendanceResponse.class).getResult().get(0);
        assertEquals(Long.MAX_VALUE, past.getNextSlotDelta(at("2020-01-06 09:30")));   // every slot already over
    }

    /** A verified mark of an earlier slot (yesterday's class) no longer counts: the card asks to mark now. */
    @Test
    public void earlierSlotMarkShowsMarkNow() {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        JsonObject old = server.server.attendance().get(0).getAsJsonObject();
        old.addProperty("date", day.format(new Date(System.currentTimeMillis() - 86400000L)));
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        PrefUtils.saveString(AttendanceManager.attendanceKey(OfflineQuizStore.getCurrentUser().getUserId(), "CS101"),
                AttendanceManager.formatIso(new Date(System.currentTimeMillis() - 86400000L)));
        CourseListActivity home = AttendanceJobsTest.home();
        AttendanceJobsTest.await("fetched", () -> {
            Button mark = AttendanceJobsTest.card(home, "CS101").findViewById(R.id.btn_mark_attendance);
            return mark.getText().toString().equals("Mark Attendance")
                    && AttendanceJobsTest.statusOf(home, "CS101").getText().length() == 0
                    && PrefUtils.getCourseItemsDetail().get(0).last_fetched_attendance_status != null;
        });
    }

    static String minutesAgo(double minutes) {
        return AttendanceManager.formatIso(new Date(System.currentTimeMillis() - (long) (minutes * 60000)));
    }

    /** Validity in whole minutes, remaining time, base-32 text of the token bits. */
    @Test
    public void tokenArithmetic() {
        AttendanceToken fresh = new AttendanceToken("V", minutesAgo(4.95), "5", "CS101", "prof1");
        assertTrue(fresh.isValid());
        assertTrue(fresh.remainingMillis() > 0 && fresh.remainingMillis() <= 3000);
        AttendanceToken stale = new AttendanceToken("V", minutesAgo(5), "5", "CS101", "prof1");
        assertFalse(stale.isValid());
        assertEquals(0, stale.remainingMillis());
        assertEquals("11111", fresh.getBase32Token());
        assertEquals("9U4PHG", AttendanceToken.binaryToRadix(AttendanceToken.radixToBinary("9u4phg", 32), 32));
    }

    /** Stored tokens go up newest first until none is left; a refused one stays stored; none at all is told apart. */
    @Test
    public void tokenUploadChain() {
        HomeJobsTest.logIn(null, "prof1@example.com", "9077lo");
        AttendanceCache.addToken("CS101", new AttendanceToken("A1", minutesAgo(3), "5", "CS101", "prof1"));
        AttendanceCache.addToken("CS101", new AttendanceToken("B2", minutesAgo(1), "5", "CS101", "prof1"));
        List<UploadResult> results = new ArrayList<>();
        TokenUploader.getInstance().startUpload("CS101", (message, result) -> results.add(result));
        AttendanceJobsTest.await("chain", () -> results.size() == 1);
        assertEquals(UploadResult.SUCCESS, results.get(0));
        List<JsonObject> sent = server.server.records("audio_tokens");
        assertEquals("B2", sent.get(0).get("token").getAsString());
        assertEquals("A1", sent.get(1).get("token").getAsString());
        assertTrue(Long.parseLong(sent.get(1).get("time_delta").getAsString()) >= 180);

        AttendanceCache.addToken("XX9", new AttendanceToken("C3", minutesAgo(0), "5", "XX9", "prof1"));
        TokenUploader.getInstance().startUpload("XX9", (message, result) -> results.add(result));
        AttendanceJobsTest.await("refused", () -> results.size() == 2);
        assertEquals(UploadResult.FAILURE, results.get(1));
        assertEquals(1, AttendanceCache.loadTokens("XX9").size());

        TokenUploader.getInstance().startUpload("CS101", (message, result) -> results.add(result));
        assertEquals(UploadResult.NO_TOKENS_PRESENT, results.get(2));
    }
}
