/*
 * Shows the current user's attendance history for one course as a scrolling list of cards.
 * onCreate reads the course id from the launching intent and calls loadAttendance. That method
 * empties the adapter, adds any attendance still queued on the device for that course, then posts
 * a date-range query to the server. The reply comes back through onStatusResult, which parses the
 * JSON into AttendanceRecord objects and appends them to the same adapter, after the locally
 * queued entries. The adapter's ViewHolder colours each card by weekday and by attendance state,
 * and an empty result offers a retry or a way back.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AttendanceListActivity extends AppCompatActivity implements StatusCallback {

    @BindView(R.id.rv_attendanceList) RecyclerView rv_attendanceList;
    AttendanceListAdapter adapter;
    String courseId;
    TimeTracker helper;
    /**
     * Counts server requests sent but not yet answered. fetchFromServer raises it and
     * onStatusResult lowers it, so overlapping refreshes display only the final reply.
     */
    private int requestsInFlight = 0;

    @Override
    public void onStatusResult(String callerId, String status, Integer statusCode) {

        // Only the response that arrives last is shown; earlier ones are dropped while another
        // request is still running.
        requestsInFlight--;
        if (requestsInFlight > 0) return;

        // Any status other than 200, including a null code, skips parsing and falls through to the
        // empty check. A failed request therefore shows the retry dialog when there are no local
        // records either.
        if (statusCode != null && statusCode == 200) {
            Gson gson = new Gson();
            // Gson reads the whole body into a generic map, so nested arrays arrive as lists of
            // maps and JSON numbers arrive as doubles.
            Type stringStringMap = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> element = gson.fromJson(status, stringStringMap);
            if (element.containsKey("attendance_array")) {
                Type attendanceListArrayType = new TypeToken<ArrayList<Object>>() {
                }.getType();
                // The attendance_array value is turned back into a JSON tree and re-read as a
                // list. Each entry is a map from which date, time, state and failure_reasons are
                // taken below.
                ArrayList<Map<String, Object>> atteListArray =
                        gson.fromJson(gson.toJsonTree(element.get("attendance_array")).getAsJsonArray(), attendanceListArrayType);
                // Calling toString on the JSON tree yields JSON text, so a string user id keeps
                // its surrounding quote marks.
                String userId = gson.toJsonTree(element.get("user_id")).toString();
                for (Map<String, Object> item : atteListArray) {
                    String date = (String) item.get("date");
                    String time = (String) item.get("time");
                    // Joining with " , " keeps the date at the start of the text, which bind needs
                    // because it parses only the first ten characters as dd-MM-yyyy.
                    String dateTime = date + " , " + time;
                    String state = (String) item.get("state");
                    String reason = ((ArrayList<?>) item.get("failure_reasons")).toString();
                    // A list's toString gives bracketed, comma-space text. Stripping the brackets
                    // and tightening the separators turns [a, b] into a,b, and turns an empty list
                    // into an empty string.
                    reason = reason.substring(1, reason.length() - 1).replace(", ", ",");
                    adapter.addRecord(new AttendanceRecord(dateTime, state, reason, userId));
                }
            }
        }

        // This check is reached after a parsed reply and after a failed one. Local records added
        // by loadLocalRecords also keep the list non-empty.
        if (adapter.isEmpty()) {
            // A reply can arrive after the user has left the screen, so no dialog is built over a
            // closing activity.
            if (isFinishing()) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AttendanceListActivity.this).setMessage("Attendance List looks empty.")
                    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This fetches again without clearing, which is fine because the list
                            // is empty whenever this dialog appears.
                            fetchFromServer(courseId);
                        }
                    }).setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public TimeTracker getTracker() {
        // The tracker is created on the first call, and the same instance is returned on later
        // calls.
        if (helper == null) {
            helper = new TimeTracker();
        }
        return helper;
    }

    /**
     * Holds the data for one card. The SerializedName annotations name fields for Gson, but
     * onStatusResult and loadLocalRecords build these records directly.
     */
    public class AttendanceRecord {

        @SerializedName("state")
        private String state;
        @SerializedName("reason")
        private String reason;
        @SerializedName("date")
        private String date;

        @SerializedName("user_id")
        private String userId;

        /**
         * The parameter order is date, state, reason, userId. Both callers pass the combined
         * date-and-time text as date.
         */
        AttendanceRecord(String date, String state, String reason, String userId) {
            this.date = date;
            this.state = state;
            this.reason = reason;
            this.userId = userId;
        }

        public String getState() {
            return state;
        }

        public String getReason() {
            return reason;
        }

        public String getDate() {
            return date;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_list);

        // Binding must come before rv_attendanceList is used below, because the field stays null
        // until ButterKnife fills it.
        ButterKnife.bind(this);

        rv_attendanceList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter has to exist before loadAttendance runs, since that method calls
        // clearRecords and addRecord on it.
        adapter = new AttendanceListAdapter(new ArrayList<AttendanceRecord>());
        rv_attendanceList.setAdapter(adapter);
        Intent gradeRecordIntent = getIntent();
        // If the intent carries no courseId extra this is null, so no local record matches in
        // loadLocalRecords and the title reads Attendance : null.
        this.courseId = gradeRecordIntent.getStringExtra("courseId");

        loadAttendance(this.courseId);

        setTitle("Attendance : " + this.courseId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attendance_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.id_refresh_attendance_list) {
            loadAttendance(this.courseId);
        }

        // Returning true for every item marks the selection as handled, even for items other than
        // refresh.
        return true;
    }

    public void loadAttendance(String courseId) {
        // Clearing first keeps a refresh from duplicating rows. Local entries are then added at
        // once, and server rows are appended later when the reply arrives.
        adapter.clearRecords();
        loadLocalRecords(courseId);
        fetchFromServer(courseId);
    }

    public void loadLocalRecords(String courseId) {

        String userId = OfflineQuizStore.getCurrentUser().getUserId();
        // Returns early when nothing is queued for this user, so the stored attendance list is
        // read only when pending entries exist.
        if (!PrefUtils.hasAttendancePending(userId)) return;

        ArrayList<AttendanceMarkRequest> attendanceList = PrefUtils.getAttendanceList(userId);
        // Only queued requests for the shown course become rows. Each gets the state
        // MARKED_LOCALLY, which bind draws with the grey status dot, and the literal text null as
        // its user id.
        for (AttendanceMarkRequest attendanceMarkRequest : attendanceList)
            if (attendanceMarkRequest.getCourse().equals(courseId))
                adapter.addRecord(
                        new AttendanceRecord(
                                attendanceMarkRequest.getFormattedClientTime(),
                                "MARKED_LOCALLY", "NOT CONNECTED TO SERVER", "null"));
    }

    public void fetchFromServer(String courseId) {

        Map<String, String> attendancePayload = new HashMap<>();
        attendancePayload.put("start_date", "01-12-2018");
        attendancePayload.put("course", courseId);
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
        // The end date is today in the India time zone, so near midnight it can differ from the
        // device's local date.
        formatDate.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        attendancePayload.put("end_date", formatDate.format(currentDate));

        String attendancePayloadString = new Gson().toJson(attendancePayload);
        String url = AppConstants.getApiUrl() + "attendance/attendance_list/";

        // Launch request method
        requestsInFlight++;
        // The counter is raised before execute, and the activity is passed in as the
        // StatusCallback whose onStatusResult undoes the increment.
        new HttpClient.ServerRequestTask().execute(url, AttendanceListActivity.this, attendancePayloadString,
                "temp");
    }

    public class AttendanceListAdapter
            extends RecyclerView.Adapter<AttendanceListAdapter.ViewHolder> {
        /**
         * The backing list for the rows. clearRecords swaps in a new list instead of emptying this
         * one, so the list given to the constructor is dropped on the first clear.
         */
        ArrayList<AttendanceRecord> records;

        public AttendanceListAdapter(ArrayList<AttendanceRecord> records) {
            this.records = records;
        }

        public void addRecord(AttendanceRecord record) {
            this.records.add(record);
            // Each addition redraws the whole list, so a reply with many entries triggers one full
            // refresh per entry.
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        public void clearRecords() {
            records = new ArrayList<>();
            this.notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return records.size() == 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(records.get(position));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardattendancelist,
                    parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.tv_state) TextView tv_state;
            @BindView(R.id.tv_date) TextView tv_date;
            @BindView(R.id.attendance_reason) TextView attendance_reason;
            @BindView(R.id.fab_state) TextView fab_state;

            int stateIndex = 0;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            public void bind(AttendanceRecord attendanceRecord) {

                try {
                    // Only the first ten characters are parsed as dd-MM-yyyy. A shorter or
                    // differently shaped date throws, and the catch below skips the weekday colour
                    // while the rest of bind still runs.
                    String rawDate = attendanceRecord.getDate().substring(0, 10);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    Date date = sdf.parse(rawDate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            tv_date.setBackgroundResource(R.color.sunday);
                            break;
                        case Calendar.MONDAY:
                            tv_date.setBackgroundResource(R.color.monday);
                            break;
                        case Calendar.TUESDAY:
                            tv_date.setBackgroundResource(R.color.tuesday);
                            break;
                        case Calendar.WEDNESDAY:
                            tv_date.setBackgroundResource(R.color.wednesday);
                            break;
                        case Calendar.THURSDAY:
                            tv_date.setBackgroundResource(R.color.thursday);
                            break;
                        case Calendar.FRIDAY:
                            tv_date.setBackgroundResource(R.color.friday);
                            break;
                        case Calendar.SATURDAY:
                            tv_date.setBackgroundResource(R.color.saturday);
                    }
                } catch (Exception e) {
                    // Ne aati date
                }

                tv_date.setText(attendanceRecord.getDate());

                tv_state.setText(attendanceRecord.getState().replace("_", " "));
                attendance_reason.setText(attendanceRecord.getReason());

                // Four known states set a status dot colour: pending yellow, verified green,
                // failed red and locally marked grey. Any other state leaves the dot's background
                // as it was. getApplicationContext resolves to the enclosing activity's because
                // the adapter and ViewHolder are inner classes.
                switch (attendanceRecord.getState()) {
                    case "VERIFICATION_PENDING":
                        fab_state.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                                                                          R.drawable.circular_status_yellow));
                        break;
                    case "VERIFIED":
                        fab_state.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                                                                          R.drawable.circular_status_green));
                        break;
                    case "VERIFICATION_FAILED":
                        fab_state.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                                                                          R.drawable.circular_status_red));
                        break;
                    case "MARKED_LOCALLY":
                        fab_state.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                                                                          R.drawable.circular_status_grey));
                        break;
                }
            }
        }
    }
}
