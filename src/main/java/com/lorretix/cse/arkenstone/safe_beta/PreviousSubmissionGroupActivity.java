/*
 * Lists the courses that have submission history, page by page, and opens
 * PreviousSubmissionActivity for the chosen course. loadCourses fetches each page on a background
 * task, reverses the page and appends it to CourseAdapter, and EndlessScrollListener asks for more
 * pages until allPagesLoaded is set. Errors are recorded in per-task flags on the background
 * thread and turned into dialogs in onPostExecute on the UI thread. A message returned by
 * PreviousSubmissionActivity through its "result" extra is shown in a dialog.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.EndlessScrollListener;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PreviousSubmissionGroupActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Set only by an empty page or the last page. A null response, an IO error, a 400 or a parse
     * failure leaves it false, so a later scroll can request again.
     */
    boolean allPagesLoaded = false;
    ProgressDialog progressDialog;

    CourseAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8979 matches the course click. PreviousSubmissionActivity sets RESULT_OK only together
        // with a non-empty "result", and that message is shown here.
        if (requestCode == 8979 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            progressDialog.dismiss();
            showMessageDialog(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous_submission);

        setTitle("Previous Submission");

        recyclerView = (RecyclerView) findViewById(R.id.previous_submission_recycler_view);
        recyclerView.setHasFixedSize(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Fetching data from server");
        progressDialog.setCancelable(false);
        progressDialog.show();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadCourses(page, totalItemsCount);
            }
        });

        // Loads the first page, with page 0 and offset 0.
        loadCourses(0, 0);

        // The Up arrow is handled in onOptionsItemSelected, where it finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One entry of the "results" array. id is passed on as the "courseId" extra, and it is 0 when
     * absent from the JSON.
     */
    class Course {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;
    }

    @SuppressWarnings("unchecked")
    void loadCourses(int page, int offset) {
        if (allPagesLoaded) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
            // on the UI thread. Each page load has its own pair of flags, so it reports only its
            // own error.
            boolean versionError = false;
            boolean failed = false;

            @Override
            protected Void doInBackground(Void... params) {
                String reqUrl = AppConstants.getApiUrl();
                String url = reqUrl + "quiz/course-submission-history/";
                // Same endpoint as the per-course list but without a course id segment. The page
                // is sent as a query parameter.
                Response response = HttpClient.postAuthenticated(url
                        + "?page=" + page, null, null);

                Map<String, Object> results;
                ArrayList<Course> parsedObject;
                String jsonStr;
                try {
                    // A null response or a body read failure returns quietly, without setting a
                    // flag, so no dialog follows. onPostExecute still hides the progress dialog.
                    if (response == null) {
                        Logger.logError(Logger.getCallerLocation(),
                                "HTTP Response is null. This is unexpected");
                        return null;
                    }
                    // The body is read before the status check so that a 400 body can be searched
                    // for the version message.
                    jsonStr = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    // A 400 whose body contains invalidAppVersionMessage leads to the update
                    // dialog, and any other 400 returns with no message. Other non-200 codes fall
                    // through to parsing, and a failure there sets failed.
                    if (response.code() == 400) {
                        if (jsonStr.contains(AppConstants.invalidAppVersionMessage)) {
                            versionError = true;
                        }
                        return null;
                    }
                    Gson gson = new Gson();

                    Type t = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    results = gson.fromJson(jsonStr, t);
                    JsonArray results_JA = gson.toJsonTree(results.get("results")).getAsJsonArray();

                    Type courseList = new TypeToken<ArrayList<Course>>() {
                    }.getType();
                    parsedObject = gson.fromJson(results_JA, courseList);

                    if (parsedObject.isEmpty()) {
                        // An empty first page means there is nothing to list, so the activity
                        // closes after a toast. An empty later page only ends paging.
                        if (page == 0 && offset == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PreviousSubmissionGroupActivity.this,
                                            "You have no Previous Submissions to display!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            finish();
                        }
                        allPagesLoaded = true;
                        return null;
                    }

                    // Each page is reversed before it is appended, so pages stay in request order
                    // but rows within a page are flipped. For example, page 0 [A,B,C] and page 1
                    // [D,E] display as C,B,A,E,D.
                    Collections.reverse(parsedObject);
                    final ArrayList<Course> pageItems = parsedObject;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.items.addAll(pageItems);
                            // offset is the item count before this page, so the new rows are
                            // reported at the end of the list.
                            adapter.notifyItemRangeInserted(offset, pageItems.size());
                        }
                    });

                    if (!results.containsKey("next") || results.get("next") == null) {
                        allPagesLoaded = true;
                    }
                } catch (Exception e) {
                    failed = true;
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (progressDialog.isShowing()) {
                    progressDialog.hide();
                }

                if (versionError) {
                    showUpdateDialog();
                } else if (failed) {
                    showErrorDialog("Problem while fetching previous submissions. Go Back and try again.");
                }
            }
        }.execute();
    }

    public void showUpdateDialog() {
        // No dialog is built once the activity is finishing, since it is already on its way out.
        // OK opens the app's store listing through ACTION_VIEW, and Cancel only closes the dialog.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppConstants.unsupportedVersionMessage);
        builder.setCancelable(true);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {
        /**
         * Appended to only by loadCourses, and never cleared while the activity lives.
         */
        List<Course> items = new ArrayList<>();

        class CourseViewHolder extends RecyclerView.ViewHolder {

            public TextView courseIdText;
            public TextView courseDescriptionText;

            public CourseViewHolder(View itemView) {
                super(itemView);
                courseIdText = (TextView)itemView.findViewById(R.id.course_id);
                courseDescriptionText = (TextView)itemView.findViewById(R.id.course_description);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(CourseViewHolder holder, final int position) {
            final Course course = items.get(position);
            holder.courseIdText.setText(course.name);
            holder.courseDescriptionText.setText(course.description);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, PreviousSubmissionActivity.class);
                    intent.putExtra("courseId", course.id);
                    // The course id chosen at bind time goes in the "courseId" extra. Request code
                    // 8979 is the one onActivityResult checks.
                    startActivityForResult(intent, 8979);
                }
            });
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_course_list, parent, false);
            CourseViewHolder viewHolder = new CourseViewHolder(v);
            return viewHolder;
        }
    }

    /**
     * Used for the message returned by PreviousSubmissionActivity. Closing it leaves this activity
     * open.
     */
    void showMessageDialog(String message) {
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
     * Used for load failures. Go Back both closes the dialog and finishes the activity, while Back
     * closes only the dialog because it is cancelable.
     */
    public void showErrorDialog(String message) {
        if (PreviousSubmissionGroupActivity.this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PreviousSubmissionGroupActivity.this.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
