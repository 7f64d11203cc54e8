package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Student screen that marks attendance for a course through AttendanceManager.
 * Extras: "courseId" (course code; without it a course is picked from the synced course list),
 * "start_attendance" (mark at once) and "ATTENDANCE_VIEW" (show the last local mark, default true).
 */
public class MarkAttendanceActivity extends AppCompatActivity implements AttendanceCallback {

    String courseId;
    Spinner courseSpinner;
    Button markButton;
    ProgressBar progressBar;
    TextView statusText;
    TextView lastAttendanceText;
    boolean showLastAttendance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);
        courseSpinner = findViewById(R.id.mark_attendance_course_list);
        markButton = findViewById(R.id.bt_mark_attendance_now);
        progressBar = findViewById(R.id.mark_attendance_progress);
        statusText = findViewById(R.id.tv_mark_attendance_status);
        lastAttendanceText = findViewById(R.id.tv_last_attendance);

        courseId = getIntent().getStringExtra("courseId");
        showLastAttendance = getIntent().getBooleanExtra("ATTENDANCE_VIEW", true);
        if (courseId == null) {
            Set<String> courses = PrefUtils.getCourseList();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                    courses == null ? new ArrayList<String>() : new ArrayList<>(courses));
            adapter.setDropDownViewResource(R.layout.spinner_item);
            courseSpinner.setAdapter(adapter);
            setTitle("Mark Attendance");
        } else {
            courseSpinner.setVisibility(View.GONE);
            setTitle("Mark Attendance : " + courseId);
        }
        markButton.setOnClickListener(view -> startMarking());
        showLastAttendance();

        if (savedInstanceState == null && getIntent().getBooleanExtra("start_attendance", false))
            startMarking();
    }

    private String selectedCourse() {
        return courseId != null ? courseId : (String) courseSpinner.getSelectedItem();
    }

    private void showLastAttendance() {
        String course = selectedCourse();
        Date last = course == null ? null : AttendanceManager.loadLastDate(OfflineQuizStore.getCurrentUser().getUserId(), course);
        if (showLastAttendance && last != null) {
            lastAttendanceText.setText("Last marked: " + AttendanceManager.formatDisplay(last));
            lastAttendanceText.setVisibility(View.VISIBLE);
        } else
            lastAttendanceText.setVisibility(View.GONE);
    }

    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void startMarking() {
        String course = selectedCourse();
        if (course == null) {
            statusText.setText("Select a course to mark attendance.");
            return;
        }
        if (!isLocationEnabled()) {
            Toast.makeText(getApplicationContext(), "Turn on location to Mark Attendance.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }
        markButton.setEnabled(false);
        courseSpinner.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("Getting location...");
        AttendanceManager.getInstance().startMarking(OfflineQuizStore.getCurrentUser().getUserId(), this);
    }

    private void showFinished(String message) {
        progressBar.setVisibility(View.GONE);
        markButton.setEnabled(true);
        courseSpinner.setEnabled(true);
        statusText.setText(message);
        showLastAttendance();
    }

    @Override
    public void onMarked(AttendanceMarkRequest data) {
        data.course = selectedCourse();
        AttendanceManager.getInstance().markAttendance();
    }

    /**
     * State 0 is progress; any other state means the mark could not be made.
     */
    @Override
    public void onProgress(int authState, String errorMsg) {
        if (authState == 0)
            statusText.setText(errorMsg);
        else
            showFinished(errorMsg);
    }

    @Override
    public void onSubmitFinished(SubmitResult doOnSuccess, String displayMsg) {
        showFinished(displayMsg);
        Toast.makeText(getApplicationContext(), displayMsg, Toast.LENGTH_LONG).show();
    }
}
