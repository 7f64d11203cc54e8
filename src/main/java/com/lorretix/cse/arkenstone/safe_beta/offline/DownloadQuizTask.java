/*
 * Downloads one offline quiz in the background with three authenticated GET calls. The first
 * fetches the quiz info and saves it as <id>.info, the second fetches the quiz archive and saves
 * it as <id>.zip, both under the user's extracted quiz directory, and the third acknowledges the
 * download. doInBackground returns "success" or a user-facing error string, and onPostExecute
 * branches on that value, marking the quiz downloaded and recording timing data on success. Each
 * constructor suits a different caller, and only the fields it sets are notified. The adapter is
 * refreshed in either outcome.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Calendar;

public class DownloadQuizTask extends AsyncTask<String, Void, String> {

    OfflineQuizListAdapter adapter;
    Activity activity;
    ProgressDialog progressDialog;
    QuizZipSyncIntentService syncService;
    /**
     * Last HTTP status seen, or -1 when no request ran or no response came back; onPostExecute
     * reads it on the UI thread to choose the error message.
     */
    int responseCode;
    /**
     * Optional token from setToken. It takes precedence over the quiz's token and the stored
     * token, and it is saved onto the quiz on success.
     */
    String token;
    OfflineQuizItem quizInfo;
    OfflineItemCallback callback;

    OfflineQuizListActivity listActivity;

    /**
     * Used with an activity: shows a progress dialog, shows an alert on failure, and reports each
     * finished item to the sync service. A null activity skips both dialogs.
     */
    public DownloadQuizTask(OfflineQuizListAdapter adapter, Activity activity, QuizZipSyncIntentService service, OfflineQuizItem quiz) {
        this.adapter = adapter;
        this.activity = activity;
        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
        } else {
            progressDialog = null;
        }
        this.syncService = service;
        this.quizInfo = quiz;
        this.responseCode = -1;
        this.listActivity = null;
    }

    /**
     * Used from the quiz list screen, which learns the result through onQuizFinished; no dialogs
     * are shown.
     */
    public DownloadQuizTask(OfflineQuizListAdapter adapter, OfflineQuizListActivity listActivity, OfflineQuizItem quiz) {
        this.listActivity = listActivity;

        this.adapter = adapter;
        this.activity = null;
        this.syncService = null;
        progressDialog = null;
        this.quizInfo = quiz;
        this.responseCode = -1;
    }


    /**
     * Used by callers that only need the OfflineItemCallback result.
     */
    public DownloadQuizTask(OfflineQuizListAdapter adapter, OfflineItemCallback callback, OfflineQuizItem item) {
        this.adapter = adapter;
        this.activity = null;
        this.syncService = null;
        progressDialog = null;
        this.quizInfo = item;
        this.responseCode = -1;
        this.callback = callback;
    }


    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.setTitle("Downloading");
            progressDialog.setMessage("Quiz download in progress");
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Fail fast without touching the network. responseCode stays -1, so an activity caller
        // shows "No response from server".
        if (!NetworkUtils.isConnected()) {
            return AppUtils.getStringRes(R.string.no_network);
        }
        String quizDir = quizInfo.getId();

        // Token priority is the setToken value, then the quiz's login token, then the stored
        // token; if all are null, string concatenation sends "Token null".
        String token = this.token;
        if (token == null) {
            token = quizInfo.getLoginToken();
        }
        if (token == null) {
            token = PrefsManager.getStoredToken();
        }

        QuizUser quizUser = quizInfo.getUser();
        // Fall back to the current user and attach it to the quiz, because the output directory is
        // derived from the user.
        if (quizUser == null) {
            quizUser = OfflineQuizStore.getCurrentUser();
            quizInfo.setUser(quizUser);
        }

        try {
            // get quiz info and create the .info file

            okhttp3.OkHttpClient okHttpClient = HttpClient.getDefaultClient();

            // The quiz id is the path segment, e.g. id "q7" requests <api>quiz/q7/info/.
            String url = String.format(AppConstants.getApiUrl() + "quiz/%s/info/", quizDir);
            Request.Builder requestBuilder = new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Token " + token);

            // A failure while adding these headers is only logged, and the request is still built
            // and sent.
            try {
                requestBuilder = requestBuilder
                        .addHeader("safeversion", "a2.9.39")
                        .addHeader("devicemodel", Build.MODEL)
                        .addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
            } catch (Exception e) {
                Log.e("HTTPrequestLogging", "Error while adding version to header");
            }

            Request request = requestBuilder.build();


            Response response = okHttpClient.newCall(request).execute();
            Log.d("Requesturl", request.toString());
            if (response == null) {
                responseCode = -1;
            } else {
                responseCode = response.code();
            }

            // -1 here means no Response object came back. Any status other than 200 closes the
            // response and reports the quiz as unavailable.
            if (responseCode == -1)
                return AppUtils.getStringRes(R.string.no_network);

            if (responseCode != 200) {
                response.close();
                return AppUtils.getStringRes(R.string.quiz_not_available);
            }

            response.body().toString();

            // write these into useful files
            okio.BufferedSink buffer;
            // The info body is written to <id>.info exactly as received, and the sink is closed in
            // finally even if the write throws.
            buffer = okio.Okio.buffer(okio.Okio.sink(FileUtils.childFile(QuizZipSyncIntentService.getExtractedQuizDir(quizUser), quizDir + ".info")));
            try {
                buffer.write(response.body().bytes());
            } finally {
                buffer.close();
            }

        } catch (Exception e) {
            // Any failure in the info step ends the task with the generic error before the archive
            // is requested.
            e.printStackTrace();

            Log.e("DownloadOfflineQuiz", "Problem while fetching quiz");
            // handle exceptions - tell user there was a problem and quit
            return AppUtils.getStringRes(R.string.unknown_error);
        }

        try {
            okhttp3.OkHttpClient okHttpClient = HttpClient.getDefaultClient();

            String url = String.format(AppConstants.getApiUrl() + "quiz/%s/download/", quizDir);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Token " + token);

            try {
                requestBuilder = requestBuilder
                        .addHeader("safeversion", "a2.9.39")
                        .addHeader("devicemodel", Build.MODEL)
                        .addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
            } catch (Exception e) {
                Log.e("HTTPrequestLogging", "Error while adding version to header");
            }

            Request request = requestBuilder.build();


            Response response = okHttpClient.newCall(request).execute();
            Log.d("Requesturl", request.toString());
            if (response == null) {
                responseCode = -1;
            } else {
                responseCode = response.code();
            }

            if (responseCode == -1)
                return AppUtils.getStringRes(R.string.no_network);

            if (responseCode != 200) {
                response.close();
                return AppUtils.getStringRes(R.string.quiz_not_available);
            }

            Log.d("DownloadResponse", String.valueOf(response.header("filename")));
            okio.BufferedSink buffer;

            // The archive goes to <id>.zip beside the info file; bytes() reads the whole body into
            // memory before writing.
            buffer = okio.Okio.buffer(okio.Okio.sink(FileUtils.childFile(QuizZipSyncIntentService.getExtractedQuizDir(quizUser), quizDir + ".zip")));
            try {
                buffer.write(response.body().bytes());
            } finally {
                buffer.close();
            }

            try {
                // Remember the latest download, and store the server's download count under the
                // quiz id only when it is not "1". A missing header leaves c null and lands in
                // this catch, which does not change the result.
                PrefsManager.putExtra("recentMostDownload", quizDir);
                String c = response.header("count_downloads");
                Log.d(">>>>>>>>>", response.header("count_downloads"));
                if (!(c.equals("1")))
                    PrefsManager.putExtra(quizDir, c);
            } catch (Exception e) {
                Log.d("ERROR ", "Server sent incorrect count_downloads");
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return AppUtils.getStringRes(R.string.unknown_error);
        }

        try {
            okhttp3.OkHttpClient okHttpClient = HttpClient.getDefaultClient();

            // The acknowledgement is best effort: a non-200 status or an exception is only logged,
            // and the task still returns "success".
            String url = String.format(AppConstants.getApiUrl() + "quiz/%s/downloadack/", quizDir);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Token " + token);

            try {
                requestBuilder = requestBuilder
                        .addHeader("safeversion", "a2.9.39")
                        .addHeader("devicemodel", Build.MODEL)
                        .addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
            } catch (Exception e) {
                Log.e("HTTPrequestLogging", "Error while adding version to header");
            }

            Request request = requestBuilder.build();


            Response ackResponse = okHttpClient.newCall(request).execute();
            Log.d("ACK Request", request.toString());
            if (ackResponse.code() != 200) {
                Log.d("ACK not passed", "Acknowledgement could not be passed for " + quizDir + " quiz download");
                ackResponse.close();
            } else {
                Log.d("ACK Response ", ackResponse.body().string());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Quiz ACK : ", "Failed to acknowledge successful download of quiz");
        }

        return "success";
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected void onPostExecute(String result) {
        // result is either "success" or an error string from resources, so only this branch
        // updates the quiz.
        if (result.equals("success")) {
            quizInfo.setStatus("downloaded");
            quizInfo.loadInfo();

            // Record sync data: refresh the client time, copy the last clock-change time saved by
            // TimeChangedReceiver, and log the device clock in seconds minus quizInfo.serverTime,
            // e.g. 1000 and 990 give "Diff=10".
            quizInfo.updateClientTime();
            quizInfo.setTimeChangedEntry(PrefUtils.getTimeChanged());
            long clientTime = Calendar.getInstance().getTimeInMillis() / 1000;
            QuizLogger.log(new QuizLogger.LogEntry("Diff=" + (clientTime - quizInfo.serverTime), QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.TIMESYNC));

            // A token supplied through setToken is stored on the quiz for later use.
            if (token != null) {
                quizInfo.setLoginToken(token);
            }

            if (callback != null) {
                callback.onResult(quizInfo, true, result);
            }
        } else {
            if (callback != null) {
                callback.onResult(quizInfo, false, result);
            }

            if (activity != null) {
                String errorMessage;
                // Only status 400 gets its own message; every other failure, including no network,
                // shows the generic one.
                if (responseCode == 400) {
                    errorMessage = "Resource not found";
                } else {
                    errorMessage = "No response from server";
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setTitle("Message").setMessage(errorMessage)
                        .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.show();
            }
        }

        // These steps run after either outcome: refresh the list, close the dialog, then let the
        // sync service and the list activity continue.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (syncService != null) {
            syncService.onItemProcessed();
        }

        if (listActivity != null) {
            listActivity.onQuizFinished(quizInfo, result);
        }
    }
}
