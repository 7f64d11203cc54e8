/*
 * Drives the failed-upload list: each row shows one stored upload and is also where that upload
 * gets sent. Binding a row whose upload is idle marks it UPLOADING and starts it; tapping a row
 * that is neither submitted nor uploading retries it by hand. Both paths set the state, error text
 * and try time from UploadCallback's results and redraw the whole list. Only the automatic path
 * calls checkAllUploads, which reports the combined result to the activity once every upload has
 * finished. resetUploads sends unsubmitted uploads back to IDLE so the next rebind starts them
 * again.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class FailedUploadListAdapter extends RecyclerView.Adapter<FailedUploadListAdapter.ViewHolder> {

  /**
   * The same list the activity created; rows read from it by position.
   */
  ArrayList<FailedUpload> uploads;
  private final UploadStatusView statusView;

  FailedUploadListAdapter(ArrayList<FailedUpload> uploads, UploadStatusView statusView) {
    this.uploads = uploads;
    this.statusView = statusView;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_quiz_id) TextView quizIdTv;
    @BindView(R.id.tv_student_name) TextView studentNameTv;
    @BindView(R.id.tv_last_upload_try_time) TextView quizUploadTryTime;
    @BindView(R.id.tv_submission_time) TextView submission_time;
    @BindView(R.id.status_uploading) TextView status_uploading;
    @BindView(R.id.tv_status_image) TextView tv_pending_images_submission;
    @BindView(R.id.fl_uploading) View uploadingView;


    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    /**
     * Fills the row and, as a side effect, may start an upload, so every rebind triggered by
     * notifyDataSetChanged re-checks the upload's state.
     */
    public void bind(final FailedUpload upload) {
      quizIdTv.setText(upload.getQuizIdText());
      studentNameTv.setText(upload.getStudentNameText() + "(" + upload.studentUserId + ")");
      quizUploadTryTime.setText(upload.getUploadTimeText());
      submission_time.setText(upload.getSubmissionTimeText());
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // A submitted upload is not resent; the user only gets a message naming it and its last
          // try time.
          if (upload.isUploaded()) {
            statusView.showError(upload.getQuizUuid() + " already Submitted at " +
                upload.getUploadTryTimePrettyString());
          } else if (!upload.isUploading()) {
            // The state is set before the redraw so the rebind sees UPLOADING, shows the spinner
            // and skips the automatic start below.
            upload.setUploadState(UploadState.UPLOADING);
            notifyDataSetChanged();
            upload.startUpload(new UploadCallback() {
              @Override public void onError(Exception e) {
                QuizLogger.log(new QuizLogger.LogEntry("Qz=" + upload.getQuizUuid() + "," + "stat=" + 1, QuizLogger.LogEntry.Severity.INFO,
                        QuizLogger.LogEntry.EventType.QZUPLD));
                Log.d("response_failure", e.toString());
                upload.setUploadState(UploadState.ERROR);
                upload.updateUploadTryTime();
                // Online failures take the server's message. For an exception message of
                // {"detail":"Quiz closed"} the row shows Quiz closed; other JSON keeps the whole
                // message; text that is not a JSON object lands in the catch. Offline failures get
                // a fixed text instead.
                if (NetworkUtils.isConnected()) {
                  try {
                    Type mapTypeEntry = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> map = new Gson().fromJson(e.getMessage(), mapTypeEntry);
                    if (map.containsKey("detail")) {
                      upload.setErrorFromServer(map.get("detail"));
                    } else {
                      upload.setErrorFromServer(e.getMessage());
                    }
                  } catch (Exception ee) {
                    upload.setErrorFromServer((e.toString()));
                  }
                } else {
                  upload.setErrorFromServer("No internet connection");
                }
                // This manual path never calls checkAllUploads, so a retry by hand raises no
                // summary dialog.
                notifyDataSetChanged();
              }

              @Override public void onSuccess(String response) {
                QuizLogger.log(new QuizLogger.LogEntry("Qz=" + upload.getQuizUuid() + "," + "stat=" + 0, QuizLogger.LogEntry.Severity.INFO,
                        QuizLogger.LogEntry.EventType.QZUPLD));
                Log.d("response_success", response);
                upload.setUploadState(UploadState.UPLOADED);
                OfflineQuizStore.saveState(upload.getQuizUuid(),"submitted");
                notifyDataSetChanged();
              }
            });
          }
        }
      });
      // Automatic start for rows in IDLE; resetUploads sets that state so that rebinding retries
      // them.
      if (upload.isIdle()){
        upload.setUploadState(UploadState.UPLOADING);
        upload.startUpload(new UploadCallback() {
          @Override public void onError(Exception e) {
            QuizLogger.log(new QuizLogger.LogEntry("Qz=" + upload.getQuizUuid() + "," + "stat=" + 1, QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.QZUPLD));
            Log.d("response_failure", e.toString());
            upload.setUploadState(UploadState.ERROR);
            upload.updateUploadTryTime();
            if (NetworkUtils.isConnected()) {
              try {
                Type mapTypeEntry = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> map = new Gson().fromJson(e.getMessage(), mapTypeEntry);
                if (map.containsKey("detail")) {
                  upload.setErrorFromServer(map.get("detail"));
                } else {
                  upload.setErrorFromServer(e.getMessage());
                }
              } catch (Exception ee) {
                // Unlike the tap path, which keeps e.toString(), this falls back to the bare
                // message.
                upload.setErrorFromServer((e.getMessage()));
              }
            } else {
              upload.setErrorFromServer("No internet connection");
            }
            // Each finished upload re-checks the whole list, so the summary dialog appears when
            // the last one finishes.
            checkAllUploads();
            notifyDataSetChanged();
          }

          @Override public void onSuccess(String response) {
            QuizLogger.log(new QuizLogger.LogEntry("Qz=" + upload.getQuizUuid() + "," + "stat=" + 0, QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.QZUPLD));
            Log.d("response_success", response);
            upload.setUploadState(UploadState.UPLOADED);
            upload.updateUploadTryTime();
            OfflineQuizStore.saveState(upload.getQuizUuid(),"submitted");
            upload.removeFromList();
            checkAllUploads();
            notifyDataSetChanged();
          }
        });
      }
      // Status text and spinner follow the state; any state other than UPLOADED, UPLOADING or
      // ERROR is shown by its enum name.
      if(upload.isUploaded()){
        status_uploading.setTextColor(AppUtils.getColorFromRes(R.color.blue_matte));
        status_uploading.setText("Submitted");
        uploadingView.setVisibility(View.INVISIBLE);
      }
     else if(upload.isUploading()){
        status_uploading.setText("Uploading...");
        status_uploading.setTextColor(AppUtils.getColorFromRes(R.color.orange_matte));
        uploadingView.setVisibility(View.VISIBLE);

      }
      else if(upload.isError()){
        uploadingView.setVisibility(View.INVISIBLE);
        status_uploading.setTextColor(AppUtils.getColorFromRes(R.color.red_matte));
        status_uploading.setText("FAILED: "+upload.getErrorFromServer());
      }else {
        status_uploading.setText(upload.getUploadState().name());
      }
      Log.i(">>>>>>>>" ,"upload state " + upload.getUploadState().name());
      // The map comes from preferences, keyed by the quiz and the current username; it may be
      // null, and the image line is then cleared.
      Map<String, String> imageSubmitStatus = PrefUtils.getStringMap(
              PrefUtils.imagesKey(upload.getQuizUuid(),
                      PrefUtils.getUsername()));
      if(imageSubmitStatus != null) {
        int totalImages = 0;
        int imageUploaded = 0;
        String fileSubStatus = "";
        // Every entry counts toward the total, the .csv log included. For four entries with three
        // marked sent, the .csv among them, the row reads Status: 1/4 Images.Log file sent.
        for (Map.Entry<String, String> pairs : imageSubmitStatus.entrySet()) {
          totalImages++;
          // If several keys end in .csv, the last one visited sets the log text.
          if(pairs.getKey().endsWith(".csv")) {
            fileSubStatus = pairs.getValue().equals("sent")?"Log file sent":"Log file pending";
          }
          if(pairs.getValue().equals("sent")) {
            imageUploaded++;
          }
        }
        tv_pending_images_submission.setText("Status: "+ (totalImages - imageUploaded) + "/" + totalImages +
                " Images."+fileSubStatus);
      } else {
        tv_pending_images_submission.setText("");
      }
    }
  }

  /**
   * Sets every upload not yet submitted to IDLE and redraws the list.
   */
  public void resetUploads() {
    // notifyDataSetChanged rebinds each reset row, and bind's IDLE branch then starts its upload
    // again; submitted uploads keep their state.
    for (FailedUpload u : uploads) {
      if (!u.isUploaded()) {
        u.setUploadState(UploadState.IDLE);
      }
      notifyDataSetChanged();
    }
  }

  @Override public int getItemCount() {
    return uploads.size();
  }



  // Reports the overall result only once every upload has finished
  public void checkAllUploads() {
    // Both flags start at true, so an empty list counts as finished and successful and reports
    // success. A single unfinished upload stops any report.
    boolean allFinished = true;
    boolean allSuccessful = true;
    for (FailedUpload u : uploads) {
      allFinished = allFinished && u.isFinished();
    }
    if (allFinished) {
      // Success is judged only once all uploads have finished. Two uploaded and one in ERROR gives
      // false, which shows the retry dialog.
      for (FailedUpload u : uploads) {
        allSuccessful = allSuccessful && u.isUploaded();
      }
      statusView.showUploadStatus(allSuccessful);
    }
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    holder.bind(uploads.get(position));
  }

  /**
   * Rows are inflated without attaching to the parent, because RecyclerView attaches them itself.
   */
  @Override public FailedUploadListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_failed_upload, parent, false);
    return new ViewHolder(view);
  }
}
