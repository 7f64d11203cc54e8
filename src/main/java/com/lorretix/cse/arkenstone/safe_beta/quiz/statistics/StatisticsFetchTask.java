/*
 * Fetches a quiz's statistics in the background with an authenticated POST and feeds them to two
 * screens. The per-question list is parsed on the background thread into
 * QuestionStatisticsFragment's static list and pushed to its RecyclerView. The raw JSON is
 * returned so onPostExecute can fill the overall fragment's fields and chart on the UI thread.
 * Failures show a toast, and those in the background also leave the activity.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;

import okhttp3.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsFetchTask extends AsyncTask<String, QuestionStatistic, String> {
    Context context;
    Activity activity;
    OverallStatisticsFragment fragment;

    /**
     * The context must be an Activity, since UI work from the background thread is posted through
     * it.
     */
    StatisticsFetchTask(OverallStatisticsFragment statisticsFragment, Context c) {
        context = c;
        activity = (Activity) context;
        fragment = statisticsFragment;
    }
    @Override
    protected String doInBackground(String... strings) {
        // strings[0] is the quiz uuid.
        String url = String.format(AppConstants.getApiUrl()+"quiz/%s/statistics/", strings[0]);
        Response response = HttpClient.postAuthenticated(url, null, null);
        if(response == null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Null response from the server", Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                }
            });
            // A null result tells onPostExecute that the error has already been shown.
            return null;
        }
        try {
            String json = response.body().string();

            // The shared list is replaced on every run, so results from an earlier fetch are not
            // mixed in.
            QuestionStatisticsFragment.questionStats = new ArrayList<>();
            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray questionStat = jsonObj.getJSONArray("questionsstat");
                for (int i = 0; i < questionStat.length(); i++) {
                    JSONObject jObj = questionStat.getJSONObject(i);
                    QuestionStatistic qt = new QuestionStatistic(jObj);
                    QuestionStatisticsFragment.questionStats.add(qt);
                    // Each parsed item posts a copy of the list so far to the UI thread, so the
                    // list refreshes once per question; with three items, the third post shows all
                    // three. The copy keeps the UI from reading the list while this thread still
                    // adds to it.
                    final ArrayList<QuestionStatistic> snapshot = new ArrayList<>(QuestionStatisticsFragment.questionStats);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the question fragment's list view does not exist yet, that update
                            // is skipped.
                            if (QuestionStatisticsFragment.recyclerView == null)
                                return;
                            QuestionStatisticsFragment.adapter = new QuestionStatAdapter(snapshot, QuestionStatisticsFragment.context);
                            QuestionStatisticsFragment.recyclerView.setLayoutManager(new LinearLayoutManager(QuestionStatisticsFragment.context));
                            QuestionStatisticsFragment.recyclerView.setAdapter(QuestionStatisticsFragment.adapter);

                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();

                // A bad question list shows an error, but the JSON is still returned, so
                // onPostExecute still tries the overall figures.
                activity.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               Toast.makeText(context, "Something goes wrong...", Toast.LENGTH_LONG).show();
                                               activity.onBackPressed();
                                           }
                                       }
                );
            }

            return json;
        }
        catch (Exception e){
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           Toast.makeText(context, "Something goes wrong...", Toast.LENGTH_LONG).show();
                                           activity.onBackPressed();
                                       }
                                   }
            );
            // Null marks an error that was already shown.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null) {
            return;
        }

        try {
            // The overall figures sit under quiz_stats_overall.
            JSONObject jsonObj = new JSONObject(result);
            if(fragment != null) {
                JSONObject uiVisualObj = jsonObj.getJSONObject("quiz_stats_overall");

                fragment.showSubmissionCount(uiVisualObj.getString("submitted_quiz"));
                fragment.showAverage(uiVisualObj.getString("quiz_marks_average"));
                fragment.showMinimumMarks(uiVisualObj.getString("min_marks_obtained"));
                fragment.showMaximumMarks(uiVisualObj.getString("max_marks_obtained"));
                fragment.showStandardDeviation(uiVisualObj.getString("quiz_marks_standard_deviation"));
                // getString also gives the JSON text when freq_marks is a nested object, and
                // showFrequencyChart parses that text again.
                fragment.showFrequencyChart(uiVisualObj.getString("freq_marks"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A missing field stops the updates at that point, so fields filled before it stay,
            // and only a toast is shown.
            Toast.makeText(context, "Something goes wrong...", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
