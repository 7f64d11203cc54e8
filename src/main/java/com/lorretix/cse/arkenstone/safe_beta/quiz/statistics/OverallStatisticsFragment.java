/*
 * Shows a quiz's overall statistics. onViewCreated shows a progress spinner and starts a
 * StatisticsFetchTask for the fragment's uuid argument, and the task later calls the show methods
 * with the server's values. showFrequencyChart turns a JSON object of label-to-number pairs into a
 * Chart.js bar chart in the activity's WebView. It then hides the spinner and lets the user switch
 * tabs in QuizStatistics again. Every view is looked up through the hosting activity, not the
 * fragment's own root view.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class OverallStatisticsFragment extends Fragment {
    ProgressBar progressBar;

    /**
     * Bar colours, reused in turn when there are more bars than colours.
     */
    private static ArrayList<String> colorPalette = new ArrayList<>(Arrays.asList(
            "red",
            "green",
            "blue",
            "orange",
            "brown"
    ));
    private static int colorCount = colorPalette.size();

    View rootView;
    String quizUuid;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs on the UI thread, where runOnUiThread runs the block at once, so
        // rootView is set before it is returned.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                quizUuid = getArguments().getString("uuid");
                rootView = inflater.inflate(R.layout.fragment_overall_statistics, container, false);
            }
        });


       return rootView;
    }

    /**
     * Builds three parallel comma-separated JavaScript arrays, one entry per key: the quoted key
     * as label, its number as height, and a palette colour. For example, {"0":2,"5":4} gives
     * labels "0", "5", values 2.0, 4.0 and colours 'red', 'green'. An empty object gives empty
     * arrays.
     */
    public void showFrequencyChart(String jsonString){
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            int colorIdx = 0;
            String barColors = "", labels = "", yValues = "";

            Iterator<String> iter = jsonObj.keys();
            while(iter.hasNext()){
                String key = iter.next();
                double value = jsonObj.getDouble(key);

                yValues += Double.toString(value);
                // colorIdx wraps modulo the palette size, so a sixth bar is red again.
                barColors += "'" + colorPalette.get(colorIdx++ % colorCount) + "'";
                labels += JSONObject.quote(key);

                // Separators go only between entries, so no array ends with a trailing comma.
                if(iter.hasNext()) {
                    labels += ", ";
                    barColors += ", ";
                    yValues += ", ";
                }

            }

            // The page loads Chart.js from a CDN, so the chart draws only if the WebView can reach
            // the network.
            String data = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<script src='https://cdnjs.cloudflare.com/ajax/libs/Chart.js/2.5.0/Chart.min.js'></script>\n" +
                    "<body>\n" +
                    "\n" +
                    "<canvas id='myChart' style='width:100%;height:30em'></canvas>\n" +
                    "\n" +
                    "<script>\n" +
                    "var xValues = ["+labels+"];\n" +
                    "var yValues = ["+yValues+"];\n" +
                    "var barColors = ["+barColors+"];\n" +
                    "\n" +
                    "new Chart('myChart', {\n" +
                    "  type: 'bar',\n" +
                    "  data: {\n" +
                    "    labels: xValues,\n" +
                    "    datasets: [{\n" +
                    "      backgroundColor: barColors,\n" +
                    "      data: yValues\n" +
                    "    }]\n" +
                    "  },\n" +
                    "  options: {\n" +
                    "    legend: {display: false},\n" +
                    "    title: {\n" +
                    "      display: true,\n" +
                    "      text: 'Frequency of Marks'\n" +
                    "    },\n" +
                    "    scales: {\n" +
                    "        yAxes: [{\n" +
                    "            scaleLabel: {\n" +
                    "            display: true, \n" +
                    "            labelString: 'Frequency'\n" +
                    "            }, \n" +
                    "            ticks: {\n" +
                    "                beginAtZero: true\n" +
                    "            }\n" +
                    "        }]\n" +
                    "    }\n" +
                    "  }\n" +
                    "});\n" +
                    "</script>\n" +
                    "\n" +
                    "</body>\n" +
                    "</html>\n";
            WebView wv = (WebView) getActivity().findViewById(R.id.webview);
            WebSettings frwebSettings;
            frwebSettings = wv.getSettings();
            // JavaScript must be on for the embedded chart script to run.
            frwebSettings.setJavaScriptEnabled(true);
            frwebSettings.setBuiltInZoomControls(true);
            wv.requestFocusFromTouch();
            wv.setWebViewClient(new WebViewClient());
            wv.setWebChromeClient(new WebChromeClient());
            wv.loadData(data, "text/html; charset=utf-8", "UTF-8");
            // progressBar is set in onViewCreated before the task that calls this method is
            // started.
            progressBar.setVisibility(View.GONE);
            // Releases the tab and swipe lock that QuizStatistics sets while statistics load.
            QuizStatistics.unlockPages();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Something goes wrong...", Toast.LENGTH_LONG).show();
            // Any parsing or WebView failure shows a toast and leaves the screen.
            getActivity().onBackPressed();
        }
    }

    public void showAverage(String average){
        ((TextView)getActivity().findViewById(R.id.average)).setText("Average : " + average);
    }

    public void showMaximumMarks(String maximumMarks){
        ((TextView)getActivity().findViewById(R.id.maximummarks)).setText("Maximum Marks : " + maximumMarks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
          // The spinner stays visible until showFrequencyChart hides it.
          progressBar=(ProgressBar)getActivity().findViewById(R.id.circularProgressBar);
          progressBar.setVisibility(View.VISIBLE);
        // The task uses the uuid read in onCreateView and calls this fragment's show methods when
        // it finishes.
        StatisticsFetchTask asyncTask = new StatisticsFetchTask(OverallStatisticsFragment.this, getContext());
        asyncTask.execute(quizUuid);

    }

    public void showMinimumMarks(String minimumMarks){
        ((TextView)getActivity().findViewById(R.id.minimummarks)).setText("Minimum Marks : " + minimumMarks);
    }

    public void showSubmissionCount(String count){
            ((TextView)getActivity().findViewById(R.id.noofsubmission)).setText("No. of submission received : " + count);
    }

    public void showStandardDeviation(String stdDev){
            ((TextView)getActivity().findViewById(R.id.stddev)).setText("Standard Deviation : " + stdDev );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
