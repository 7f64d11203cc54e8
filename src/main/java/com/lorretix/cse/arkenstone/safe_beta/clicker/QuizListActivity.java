/*
 * Lists the quizzes of one course and leads the student through starting one of them. The course
 * id comes in as an intent extra, fetchQuizList downloads the list into QuizListAdapter, and row
 * taps come back through onQuizSelected. A confirm dialog, or for a closed quiz a restart dialog,
 * leads to startQuiz. startQuiz may first ask for Bluetooth discoverability, then sends an
 * authorization GET, which onStatusResult chains into an authorization POST and, on success,
 * QuizActivity. selectedQuiz carries the chosen quiz across these asynchronous steps, and onResume
 * schedules the local VPN start.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.UploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.instructorprofile.BluetoothScanService;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Request;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class QuizListActivity extends androidx.appcompat.app.AppCompatActivity implements QuizSelectListener, StatusCallback {

  /**
   * Read from the intent extra in initViews and possibly replaced from saved state; it feeds the
   * list URL, the titles and the Bluetooth course check.
   */
  String courseId;
  /**
   * Shared by the list fetch and both authorization requests, so every branch that ends one of
   * those flows has to dismiss it.
   */
  ProgressDialog progressDialog;
  QuizListAdapter adapter;
  @BindView(R.id.rv_quizlist)
  RecyclerView rvQuizList;
  private TimeTracker helper;
  /**
   * Stays false until discoverability is granted or skipped; startQuiz tests it before any network
   * work.
   */
  boolean bluetoothReady = false;
  /**
   * Cleared when the result for request code 15 is not RESULT_OK, which stops onResume from
   * scheduling the VPN start again; set back to true on RESULT_OK.
   */
  boolean autoStartVpn = true;
  /**
   * Written by startQuiz and read back in onActivityResult and onStatusResult, because the quiz
   * must survive the dialog, Bluetooth and HTTP round trips.
   */
  private Quiz selectedQuiz;

  /**
   * Used for closed quizzes; the restart goes ahead only after the user types yes into the
   * inflated input field.
   */
  private void showRestartDialog(final Quiz quiz) {
    View promptsView = getLayoutInflater().inflate(R.layout.dialog_yes_input, null);
    final EditText input = promptsView.findViewById(R.id.et_yes_input_check);


    // Re-START gets a null listener here; once the dialog shows, RestartDialogShowListener puts
    // its own click handler on that button, so a wrong entry leaves the dialog open instead of
    // dismissing it. Note that CANCEL sits on the positive button and the action on the negative
    // one.
    androidx.appcompat.app.AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("Quiz is already SUBMITTED")
            .setView(promptsView)
            .setMessage("Restarting a quiz requires instructor permission\nDo you have instructor permission ?")
            .setCancelable(true)
            .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .setNegativeButton("Re-START", null)
            .create();

    // The listener must be set before show(), because the dialog's buttons can only be fetched
    // once it is showing.
    alertDialog.setOnShowListener(new RestartDialogShowListener(this,alertDialog,input,quiz));
    alertDialog.show();
  }

  private void showErrorDialog(String message) {
    // A network callback can arrive after the activity has started finishing, and a dialog must
    // not be shown then.
    if (isFinishing()) {
      return;
    }
    new AlertDialog.Builder(this)
            .setTitle("COURSE : " + courseId)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // RETRY repeats the whole list download; because the dialog is not cancelable, the
                // user has to pick RETRY or GO BACK.
                fetchQuizList();
              }
            })
            .setNegativeButton("GO BACK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                QuizListActivity.this.finish();
              }
            })
            .create()
            .show();
  }

  /**
   * As in the restart dialog, START is the negative button and CANCEL the positive one.
   */
  private void confirmStartQuiz(final Quiz quiz) {
    new AlertDialog.Builder(this)
            .setTitle("Are you sure to start quiz?")
            .setNegativeButton("START", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                startQuiz(quiz);
              }
            })
            .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .show();
  }

  /**
   * starts a new instance of this activity for a new course
   */
  public static void startForCourse(Activity activity, String courseIdentifier) {
    Intent intent = new Intent(activity, QuizListActivity.class);
    // The same key is read back by initViews and by restoreState.
    intent.putExtra("extra_course_id_for_quiz_list", courseIdentifier);
    activity.startActivity(intent);
    QuizStateMachine.logInfo("Selected Course " + courseIdentifier);

  }

  /**
   * May run twice for one tap: with bluetoothReady false, startQuizWithBluetooth either sets the
   * flag and calls back at once, or waits for result 789, which sets it and calls back. Only the
   * pass with the flag set reaches the network code.
   */
  final void startQuiz(Quiz quizIdentifier) {
    QuizStateMachine.logInfo("Selected Quiz " + quizIdentifier.getQuizId());
    selectedQuiz = quizIdentifier;


    if (!bluetoothReady) {
      //show dialog for starting bluetooth discovery in the activity result
      startQuizWithBluetooth();
      return;
    }
    // When checkNetwork fails, nothing is sent and selectedQuiz is kept for a later tap.
    if (checkNetwork(this)) {
      progressDialog.show();
      // For a quiz id "Q7" this yields the API base followed by "quiz/Q7/auth/"; the "AUTH_GET"
      // tag is what onStatusResult branches on.
      String apiPath = String.format(AppConstants.getApiUrl() +
              "quiz/%s/auth/", quizIdentifier.getQuizId());
      new HttpClient.ServerRequestTask()
              .execute(apiPath, this, null, "AUTH_GET");
    }
  }

  /**
   * The start is delayed by 1000 ms, and canStart is checked when the delay ends rather than when
   * it is scheduled.
   */
  private void scheduleVpnStart() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (LocalVPNService.canStart(QuizListActivity.this, false)) {
          LocalVPNService.start(getApplicationContext());
        }
      }
    }, 1000);
  }

  /**
   * Must run after ButterKnife.bind, since rvQuizList is null until then; the adapter starts with
   * an empty list that fetchQuizList fills later.
   */
  private void initViews() {
    this.helper = new TimeTracker();
    this.courseId = getIntent().getStringExtra("extra_course_id_for_quiz_list");
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle("Loading... ");
    rvQuizList.setLayoutManager(new LinearLayoutManager(this));

    adapter = new QuizListAdapter(new ArrayList<Quiz>(), this);
    rvQuizList.setAdapter(adapter);

    setTitle("Course: " + courseId);
  }

  /**
   * Returns true only when both checks pass; the toast appears only when the internet check fails.
   */
  public static boolean checkNetwork(Activity activity) {
    if (!NetworkUtils.checkInternetAvailable()) {
      Toast.makeText(activity, "No network connection!", Toast.LENGTH_LONG).show();
      return false;
    }
    if (!NetworkUtils.checkNetworkState(activity, true)) {
      return false;
    }

    return true;
  }

  private void restoreState(Bundle savedInstanceState) {
    // Overrides the intent value with the id saved by onSaveInstanceState.
    if (savedInstanceState != null) {//regain state data
      this.courseId = savedInstanceState.getString("extra_course_id_for_quiz_list");
    }
  }



  /**
   * Builds a GET carrying the stored token plus app, model and SDK headers. A failure while adding
   * the version headers is logged and the request is still sent.
   */
  private void fetchQuizList() {
    String url = String.format(AppConstants.getApiUrl() + "course/%s/fetch/", courseId);
    System.out.println(url + " ############");

    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.addHeader("Authorization", "Token " + PrefsManager.getStoredToken());
    try {
      builder.addHeader("safeversion", "a2.9.39");
      builder.addHeader("devicemodel", Build.MODEL);
      builder.addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
    } catch (Exception e) {
      Log.e("HTTPrequestLogging", "Error while adding version to header");
    }
    Request request = builder.build();
    progressDialog.show();
    // The call is enqueued asynchronously; the progress dialog shown just before is dismissed in
    // both callbacks.
    HttpClient.getDefaultClient().newCall(request).enqueue(new UploadCallback() {
      @Override
      public void onError(Exception e) {
        progressDialog.dismiss();
        try {
          // Only the exact invalid-version message leads to the update dialog. A null message
          // throws inside the try and falls to the same generic error dialog.
          if (e.getMessage().equals(AppConstants.invalidAppVersionMessage)) {
            showUpdateDialog();
          } else {
            showErrorDialog("Please Try Again");
          }
        } catch (Exception ex) {
          showErrorDialog("Please Try Again");
        }
      }

      @Override
      public void onSuccess(String body) {
        progressDialog.dismiss();
        // isSuccess tests the error code for 0, so a body with no "error" field also counts as
        // success.
        QuizListResponse response = new com.google.gson.Gson().fromJson(body, QuizListResponse.class);
        if (response.isSuccess()) {
          Log.d("API_QUIZ_LIST", body);
          onQuizListLoaded(response.getQuizzes());
        } else {
          showErrorDialog(response.getMessage());
        }
        QuizStateMachine.logDebug("server response for Quiz List :" + response.getMessage());
      }
    });
  }

  private void onQuizListLoaded(ArrayList<Quiz> quizzes) {
    QuizStateMachine.logInfo("Quiz List loaded with size " + quizzes.size());
    // An empty list shows the retry dialog and leaves the adapter's current rows in place.
    if (quizzes.isEmpty()) {
      showErrorDialog("No Quizzes are listed for this course currently");
    } else {
      adapter.setQuizzes(quizzes);
    }
  }

  public void showUpdateDialog() {
    if (isFinishing()) {
      return;
    }
    new AlertDialog.Builder(this)
            .setMessage(AppConstants.unsupportedVersionMessage)
            .setCancelable(true)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // ACTION_VIEW with the store URI hands the page to whatever app handles it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorretix.cse.arkenstone.safe_v2"));
                startActivity(i);
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .create()
            .show();
  }

  @Override
  public final void onStatusResult(String requestTag, String result, Integer httpStatusCode) {
    // Requests are told apart by tag. A null status code means no HTTP response came back, and
    // duration 0 is Snackbar.LENGTH_LONG.
    if ("AUTH_GET".equals(requestTag)) {
      progressDialog.dismiss();
      if (httpStatusCode == null) {
        //show no network error
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "Network Error. Try again later",
                0)
                .show();

      } else if (httpStatusCode == 404) {
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "Unknown quiz. Check the input",
                0)
                .show();
      } else if (httpStatusCode == 401 || httpStatusCode == 403) {
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "You are not authorized",
                0)
                .show();
      } else if (httpStatusCode == 400) {
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "Quiz not started",
                0)
                .show();
      } else if (httpStatusCode == 200) {
        // A 200 body is read as a generic map, in which Gson gives JSON booleans as Boolean and
        // strings as String.
        Type mapType = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> results = new com.google.gson.Gson().fromJson(result, mapType);
        boolean isSuccess = (Boolean) results.get("success");
        if (!isSuccess) {
          Snackbar.make(findViewById(R.id.quiz_list_selection),
                  "Request failed at server! Contact instructor",
                  0)
                  .show();
        } else {
          Logger.logDebug(Logger.getCallerLocation(), result);

          // The flow continues to the POST only when the reply has no "keyboard" entry; otherwise
          // this branch ends with the dialog already dismissed.
          if (results.get("keyboard") == null) {
            progressDialog.show();
            Log.d("JSON FOR GET", results.toString());
            String apiPath = String.format(AppConstants.getApiUrl() +
                    "quiz/%s/auth/", selectedQuiz.getQuizId());
            // keystate is kept on the quiz and later passed to QuizActivity as quizSubmissionKey.
            selectedQuiz.setPollStatus((String) results.get("keystate"));
            new HttpClient.ServerRequestTask()
                    .execute(apiPath, this, "{}", "AUTH_POST");
            // Returning here keeps the progress dialog that was shown again above, so it stays up
            // until the POST result arrives.
            return;
          }
        }
      } else {
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "Unknown network error!",
                0)
                .show();
      }

    } else if ("AUTH_POST".equals(requestTag)) {
      // The progress dialog is still showing from the GET step, and each branch below dismisses
      // it.
      if (httpStatusCode == null) {
        Snackbar.make(findViewById(R.id.quiz_list_selection),
                "Network Error. Try again later",
                0)
                .show();
        progressDialog.dismiss();
        return;
      }
      // For 403 or 400 with a body, the server's "detail" text is shown when present, otherwise a
      // generic message.
      if ((httpStatusCode == 403 || httpStatusCode == 400) && result != null) {
        Type mapType = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> results = new com.google.gson.Gson().fromJson(result, mapType);
        if (results.get("detail") != null) {
          Snackbar.make(findViewById(R.id.quiz_list_selection),
                  results.get("detail").toString(),
                  0)
                  .show();
          progressDialog.dismiss();
        } else {
          Snackbar.make(findViewById(R.id.quiz_list_selection),
                  "Unknown Server Error! Contact instructor",
                  0)
                  .show();
          progressDialog.dismiss();
        }
      } else if (httpStatusCode == 200) {
        Type mapType = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> results = new com.google.gson.Gson().fromJson(result, mapType);
        boolean isSuccess = (Boolean) results.get("success");
        if (!isSuccess) {
          Snackbar.make(findViewById(R.id.quiz_list_selection),
                  "Request failed at server! Contact instructor",
                  0)
                  .show();
          progressDialog.dismiss();
        } else {
          // On success QuizActivity opens with the quiz id and stored poll status, and finish()
          // removes this screen from the back stack.
          final Intent intent = new Intent(this, QuizActivity.class);
          intent.putExtra("quizKey", selectedQuiz.getQuizId());
          intent.putExtra("quizSubmissionKey", selectedQuiz.getPollStatus());
          startActivity(intent);
          progressDialog.dismiss();
          finish();
        }
      } else {
        progressDialog.dismiss();
      }

    }
  }

  @Override
  public TimeTracker getTracker() {
    // Created lazily here as well as in initViews, so callers never get null even before initViews
    // has run.
    if (helper == null) {
      helper = new TimeTracker();
    }
    return helper;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 789 matches startQuizWithBluetooth. For a discoverability request, the result is the granted
    // duration on acceptance and RESULT_CANCELED (0) on refusal. On acceptance the scan service
    // starts and startQuiz is retried with the saved quiz.
    if (requestCode == 789) {
      if (resultCode != 0) {
        this.bluetoothReady = true;
        startService(new Intent(this, BluetoothScanService.class));
        startQuiz(selectedQuiz);
      } else {
        bluetoothReady = false;
        showErrorDialog("Bluetooth discoverable required for test to go ahead");
      }
    } else if (requestCode == 15) {
      if (resultCode != Activity.RESULT_OK) {
        LocalVPNService.onPermissionDenied(this);
        autoStartVpn = false;
      } else {
        autoStartVpn = true;
      }
    } else if (requestCode == 124) {
      // Result code 124 makes the app ask for permissions again, and code 125 shows the overlay
      // dialog again.
      PermissionUtils.requestPermissions(this);
    } else if (requestCode == 125) {
      PermissionUtils.showOverlayDialog(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quiz_list);

    ButterKnife.bind(this);

    initViews();

    // The fetch starts before restoreState, so this first request uses the course id from the
    // intent.
    fetchQuizList();

    restoreState(savedInstanceState);
    LocalVPNService.initialize(this);

    QuizStateMachine.startSyncWork();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_quiz_list, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.id_refresh_quiz_list) {
      fetchQuizList();
    }

    // Returns false even when the refresh item has been handled.
    return false;
  }

  @Override
  protected void onResume() {
    // Runs on every resume, so returning from another screen with the VPN stopped schedules
    // another start unless autoStartVpn was cleared.
    if (!LocalVPNService.isRunning(this) && autoStartVpn) {
      this.scheduleVpnStart();
    }

    PermissionUtils.requestPermissions(this);
    super.onResume();

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved under the intent extra's key, which restoreState reads back.
    outState.putString("extra_course_id_for_quiz_list", this.courseId);
    super.onSaveInstanceState(outState);
  }

  public void startQuizWithBluetooth() {
    // Only course "CS742" asks for 600 seconds of discoverability; every other course marks
    // Bluetooth ready and re-enters startQuiz at once.
    if(courseId.equals("CS742")){
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
      startActivityForResult(intent, 789);
    }
    else {
      bluetoothReady = true;
      startQuiz(selectedQuiz);

    }
  }

  @Override
  public void onQuizSelected(Quiz quiz) {
    // Closed quizzes need the typed restart confirmation; open ones need only the START dialog.
    if (quiz.isClosed()) {
      showRestartDialog(quiz);
    } else {
      confirmStartQuiz(quiz);
    }
  }
}
