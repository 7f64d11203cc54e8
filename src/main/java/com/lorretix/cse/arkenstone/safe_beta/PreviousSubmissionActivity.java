/*
 * Shows a paged list of one course's submissions fetched from the server and opens a chosen
 * submission in PreviousQuizActivity. onCreate wires a RecyclerView to SubmissionAdapter and an
 * EndlessScrollListener whose callbacks call loadSubmissions. loadSubmissions fetches each page on
 * a background task, turns its "results" array into Submission objects and appends them to the
 * adapter's items. allPagesLoaded is shared by the scroll callbacks and the background task, and
 * it stops further requests after the last page, an empty page or a failure. Any failure finishes
 * the activity and passes a "result" message back to the caller.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.permission.PermissionFragment;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.statistics.QuizStatistics;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.EndlessScrollListener;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PreviousSubmissionActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Set to true on the last page, on an empty page and on every failure branch. Once it is true,
     * each later loadSubmissions call returns at once, so a failed load is never retried in this
     * activity instance.
     */
    boolean allPagesLoaded = false;
    /**
     * Created in onCreate and reused by showProgress. It is normally only hidden, and is dismissed
     * only in onDestroy and after a result comes back from PreviousQuizActivity.
     */
    ProgressDialog progressDialog;

    SubmissionAdapter adapter;

    /**
     * Request code 1111 matches the startActivityForResult call in the row click handler. A
     * returned "result" extra is shown in a dialog, and the "Loading Submission" progress opened
     * before the launch is dismissed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            if (result != null)
                showErrorDialog(result);
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and cleared in onDestroy, so the flag stays true for the whole
        // life of this activity.
        QuizStateMachine.isFrozen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous_submission);

        setTitle("Submitted Quizzes");

        recyclerView = (RecyclerView) findViewById(R.id.previous_submission_recycler_view);
        recyclerView.setHasFixedSize(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Fetching data from server");
        progressDialog.setCancelable(false);
        progressDialog.show();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SubmissionAdapter(this);
        recyclerView.setAdapter(adapter);

        // The listener supplies a page number and the current item count for each load. The count
        // is passed on as the offset where the new rows are inserted.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadSubmissions(page, totalItemsCount);
            }
        });

        // Page 0 with offset 0 is the pair loadSubmissions treats as the initial load, where an
        // empty result finishes the activity.
        loadSubmissions(0, 0);
        QuizStateMachine.logInfo("Showing Previous Submissions");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the flag set in onCreate. The dialog is dismissed so its window does not outlive
        // the activity.
        QuizStateMachine.isFrozen = false;
        progressDialog.dismiss();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including the return from PreviousQuizActivity. hide keeps the
        // dialog object so showProgress can show it again.
        if (adapter.getItemCount() > 0 || allPagesLoaded)
            progressDialog.hide();
    }

    /**
     * Returns true only when the permission for this API level is already held: READ_MEDIA_IMAGES
     * on API 33 and above, WRITE_EXTERNAL_STORAGE below that. Otherwise it places a
     * PermissionFragment in fl_dialog and returns false, so the caller must stop, and the row has
     * to be tapped again afterwards.
     */
    public boolean checkStoragePermission() {
        boolean permissionGranted = true;

        ArrayList<String> requiredPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            requiredPermissions.add(android.Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            requiredPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionFragment.hasAllPermissions(this,
                requiredPermissions)) {

            PermissionFragment fragment = PermissionFragment.newInstance(requiredPermissions);
            // grantPermissions runs only when the fragment reports true to this callback. On
            // false, nothing more happens here.
            fragment.setCallback((granted) -> {
                if (granted) fragment.grantPermissions();
            });
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fl_dialog, fragment, "perm_dialog");
            // Putting the transaction on the back stack lets Back remove the permission fragment
            // from fl_dialog.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            permissionGranted = false;
        }
        return permissionGranted;
    }

    /**
     * One entry of the "results" array in the course submission history response.
     * "allow_submissions" is true while the quiz is still running, in which case the
     * submission cannot be viewed.
     */
    class Submission {
        @SerializedName("submission_id")
        public Integer submissionId;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("quiz")
        public String quiz;

        @SerializedName("submitted_at")
        public String submittedAt;

        /**
         * The numeric and Boolean fields are boxed types, so a missing or null JSON value stays
         * null. onBindViewHolder checks marksObtained and allowSubmissions for null.
         */
        @SerializedName("total_marks")
        public Float totalMarks;

        @SerializedName("marks_obtained")
        public Float marksObtained;

        @SerializedName("allow_submissions")
        public Boolean allowSubmissions;

        /**
         * Copied into the view holder's statsEnabled on each bind, which gates the statistics menu
         * item.
         */
        @SerializedName("display_statistics")
        public Boolean displayStatistics;

        /**
         * Passed to QuizStateMachine.setCompleted just before the submission is opened.
         */
        @SerializedName("enable_interaction")
        public Boolean enableInteraction;
    }

    @SuppressWarnings("unchecked")
    void loadSubmissions(int page, int offset) {
        if (allPagesLoaded) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Read from the "courseId" extra that PreviousSubmissionGroupActivity puts on its
                // intent. It is 0 when the extra is absent.
                int courseId = getIntent().getIntExtra("courseId", 0);
                QuizStateMachine.setStartingId(courseId);
                String url = String.format(AppConstants.getApiUrl() + "quiz/course-submission-history/%s/", courseId);
                // The page goes in as a query parameter. For example, courseId 12 and page 2
                // request ".../quiz/course-submission-history/12/?page=2".
                Response response = HttpClient.postAuthenticated(url
                        + "?page=" + page, null, null);

                try {
                    if (response == null) {
                        Logger.logError(Logger.getCallerLocation(),
                                "HTTP Response is null. This is unexpected");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreviousSubmissionActivity.this,
                                        "Null response received from server!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Every failure branch follows the same pattern: a toast, then
                        // finishWithMessage so the caller receives the message as "result", then
                        // allPagesLoaded so the scroll listener stops asking for pages.
                        finishWithMessage("Null response received from server!");
                        allPagesLoaded = true;
                        return null;
                    }
                    if (response.code() != 200) {
                        Logger.logError(Logger.getCallerLocation(),
                                "HTTP Response code is " + response.code());
                        final String detailStr;
                        Gson gson = new Gson();
                        final Type mapType = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        // A non-200 body is read as a JSON object, and its "detail" value becomes
                        // the message; otherwise the message is "Server sent " plus the code, for
                        // example "Server sent 500". A body that is not JSON throws
                        // JsonSyntaxException, which the outer catch reports as "Server Error".
                        Map<String, Object> resp = gson.fromJson(response.body().string(), mapType);
                        if (resp != null && resp.get("detail") != null)
                            detailStr = resp.get("detail").toString();
                        else
                            detailStr = "Server sent " + response.code();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreviousSubmissionActivity.this,
                                        detailStr, Toast.LENGTH_SHORT).show();
                            }
                        });
                        finishWithMessage(detailStr);
                        allPagesLoaded = true;
                        return null;
                    }
                    Gson gson          = new Gson();
                    String response_cP = response.body().string();

                    Logger.logDebug(Logger.getCallerLocation(), "Previous Submission response : " + response_cP);

                    Map<String, Object> results;
                    ArrayList<Submission> parsedObject;
                    try {
                        Type t           = new TypeToken<Map<String, Object>>(){}.getType();
                        results          = gson.fromJson(response_cP, t);
                        // "results" is turned back into a JSON tree so Gson can convert it into
                        // typed Submission objects. The untyped map is kept for the "next" check
                        // below.
                        JsonArray results_JA    = gson.toJsonTree(results.get("results")).getAsJsonArray();

                        Type submissionList = new TypeToken<ArrayList<Submission>>(){}.getType();
                        parsedObject        = gson.fromJson(results_JA, submissionList);
                    } catch (JsonSyntaxException jsonError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreviousSubmissionActivity.this,
                                        "Invalid JSON received from server!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        finishWithMessage("Server not recognised");
                        allPagesLoaded = true;
                        return null;
                    }

                    // An empty page on the initial load means the user has nothing to show, so the
                    // activity finishes. On a later page it only marks the end of the data.
                    if (parsedObject.isEmpty()) {
                        if (page == 0 && offset == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PreviousSubmissionActivity.this,
                                            "You have no Previous Submissions to display!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            finishWithMessage("No Previous submission to display");
                        }
                        allPagesLoaded = true;
                        return null;
                    }

                    final ArrayList<Submission> pageItems = parsedObject;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.items.addAll(pageItems);
                            // offset is the item count before this page. For example, with 20 rows loaded
                            // and a page of 10, positions 20 to 29 are reported as inserted.
                            adapter.notifyItemRangeInserted(offset, pageItems.size());
                        }
                    });

                    // A missing or null "next" means this was the last page.
                    if (!results.containsKey("next") || results.get("next") == null) {
                        allPagesLoaded = true;
                    }
                } catch (IOException | JsonSyntaxException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PreviousSubmissionActivity.this,
                                    "Server Error!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    allPagesLoaded = true;
                    finishWithMessage("Server Error");
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Only hides the dialog, so showProgress can reuse it later.
                if (progressDialog.isShowing()) {
                    progressDialog.hide();
                }
            }
        }.execute();
    }

    /**
     * items grows only by appends from loadSubmissions, in server order. activity is used for
     * dialogs and progress when a row is tapped.
     */
    class SubmissionAdapter extends RecyclerView.Adapter<SubmissionAdapter.SubmissionViewHolder> {
        PreviousSubmissionActivity activity;
        List<Submission> items = new ArrayList<>();

        class SubmissionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
            public TextView quizIdText;
            public TextView miniSummaryText;
            public TextView dateText;
            public TextView marksText;
            public ImageButton menuButton;
            /**
             * Filled in onBindViewHolder and sent as the "submission_id" extra when the row is
             * tapped.
             */
            public Integer submissionId;
            /**
             * Starts as true, and every bind overwrites it with the submission's
             * displayStatistics.
             */
            public boolean statsEnabled;

            public SubmissionViewHolder(View itemView) {
                super(itemView);
                quizIdText = (TextView)itemView.findViewById(R.id.quiz_id);
                miniSummaryText = (TextView)itemView.findViewById(R.id.mini_summary);
                dateText = (TextView)itemView.findViewById(R.id.quiz_date);
                marksText = (TextView)itemView.findViewById(R.id.quiz_marks);
                menuButton = (ImageButton)itemView.findViewById(R.id.stat_menu);
                statsEnabled = new Boolean(true);
                // Only the menu button opens the popup. A tap elsewhere on the card goes to the
                // listener set in onBindViewHolder.
                menuButton.setOnClickListener(this);
            }

            private void showPopupMenu(View view) {
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.inflate(R.menu.menu_quiz_recycler_view);
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }

            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }

            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the statistics item is handled. It opens QuizStatistics with the "UUID"
                // taken from quizIdText, which onBindViewHolder fills with submission.uuid. When
                // statistics are disabled, a Snackbar explains why instead.
                switch (item.getItemId()) {
                    case R.id.id_statistics_popup:
                        if(statsEnabled) {
                            Intent intent = new Intent(getApplicationContext(), QuizStatistics.class);
                            intent.putExtra("UUID", quizIdText.getText().toString());
                            startActivity(intent);
                            return true;
                        }
                        else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(findViewById(R.id.previous_submissions_layout), "Show quiz statistics field is not enabled by your instructor.", Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                }
                // Reached for unhandled items and for the disabled-statistics case, so the tap is
                // reported as not consumed.
                return false;
            }
        }

        public SubmissionAdapter(PreviousSubmissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(SubmissionViewHolder holder, int position) {
            final Submission submission = items.get(position);
            holder.submissionId = submission.submissionId;
            holder.quizIdText.setText(submission.uuid);
            holder.miniSummaryText.setText(submission.quiz);
            holder.statsEnabled = submission.displayStatistics != null && submission.displayStatistics;
            String marksText;

            // Marks are shown only when marksObtained is present and the quiz no longer accepts
            // submissions. For example, 7.0 of 10.0 with allowSubmissions false gives "Marks: 7.0
            // (10.0)", while allowSubmissions true gives "Marks: NA (10.0)".
            if (submission.marksObtained != null && (submission.allowSubmissions == null || !submission.allowSubmissions)) {
                marksText = "Marks: " + submission.marksObtained + " (" + submission.totalMarks +")";
            } else {
                marksText = "Marks: NA" + " (" + submission.totalMarks +")";
            }
            holder.marksText.setText(marksText);

            Logger.logDebug(Logger.getCallerLocation(), "Date : " + submission.submittedAt);
            // submittedAt is read as a UTC timestamp and then formatted for display by AppUtils.
            Date date = AppUtils.parseUtcDate(submission.submittedAt);
            String formattedDate = AppUtils.formatDate(date);
            holder.dateText.setText(formattedDate);

            // A click first needs checkStoragePermission to return true. A running quiz is refused
            // with a dialog. Otherwise QuizStateMachine is given the quiz uuid and
            // enableInteraction before PreviousQuizActivity starts with request code 1111, and
            // onActivityResult later dismisses the progress dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkStoragePermission()) {
                        if (submission.allowSubmissions != null && submission.allowSubmissions) {
                            activity.showErrorDialog("Quiz still running. Not allowed to view Previous Submission of " + submission.uuid);
                            return;
                        }

                        activity.showProgress("Loading Submission", true);
                        QuizStateMachine.setQuizId(submission.uuid);
                        QuizStateMachine.setCompleted(submission.enableInteraction);

                        Context context = view.getContext();
                        Intent intent = new Intent(context, PreviousQuizActivity.class);
                        // The id is sent as a String, so a submission without submission_id cannot
                        // be opened from here.
                        intent.putExtra("submission_id", holder.submissionId.toString());
                        Log.i(">>>>>>>>>", "Submission id " + holder.submissionId.toString());
                        startActivityForResult(intent, 1111);
                    }
                }
            });
        }

        @Override
        public SubmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_previous_submission, parent, false);
            SubmissionViewHolder viewHolder = new SubmissionViewHolder(v);
            return viewHolder;
        }
    }

    /**
     * RESULT_OK with a "result" extra is set only for a non-empty message. A null or empty message
     * finishes with whatever result was set earlier, which is RESULT_CANCELED by default.
     * PreviousSubmissionGroupActivity shows this message when it handles request code 8979.
     */
    public void finishWithMessage(String message) {
        if (message != null && message.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("result", message);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * The dialog can be closed with OK or with Back, and closing it leaves the activity open.
     */
    void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Does nothing before onCreate has created the dialog. A true dismiss argument sets the
     * message and shows the dialog, and false hides it.
     */
    void showProgress(String message, Boolean dismiss) {
        if (progressDialog == null) {
            return;
        }
        if (dismiss) {
            progressDialog.setMessage(message);
            progressDialog.show();
        } else
            progressDialog.hide();
    }
}
