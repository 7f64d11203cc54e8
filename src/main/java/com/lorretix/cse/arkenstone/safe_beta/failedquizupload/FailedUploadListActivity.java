/*
 * Shows the stored failed quiz uploads in a list and reports their upload results in dialogs.
 * onCreate inflates the layout and binds the views. It then builds a list from
 * PrefUtils.getFailedUploads and hands that same list to FailedUploadListAdapter, which starts and
 * tracks the uploads. The adapter calls back through UploadStatusView: showError for a single row,
 * and showUploadStatus once every upload has finished. Choosing to retry from the failure dialog
 * asks the adapter to reset the unsubmitted uploads, which starts them again.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class FailedUploadListActivity extends AppCompatActivity implements UploadStatusView {
  @BindView(R.id.rv_failed_upload) RecyclerView rvFailedUpload;
  FailedUploadListAdapter adapter;
  ProgressDialog progressDialog;
  @BindView(R.id.quiz_log_container)
  CardView quiz_log_container;
  @BindView(R.id.logs_file_name)
  TextView logs_file_name;
  /**
   * Same list instance the adapter holds, so state changes the adapter makes to its items are
   * visible here too.
   */
  private ArrayList<FailedUpload> uploads;

  private void setupViews() {
    uploads = PrefUtils.getFailedUploads();
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle("Loading... ");
    rvFailedUpload.setLayoutManager(new LinearLayoutManager(this));
    adapter = new FailedUploadListAdapter(uploads, this);
    rvFailedUpload.setAdapter(adapter);
  }

  // Opens the list only when failed uploads exist and the caller is not being restored
  public static void start(Activity activity, Bundle bundle) {
    if (PrefUtils.hasFailedUploads() && bundle == null) {
      activity.startActivity(new Intent(activity, FailedUploadListActivity.class));
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_failed_upload_list);
    // Binding must come before setupViews, which uses rvFailedUpload; without it that field would
    // still be null.
    ButterKnife.bind(this);
    setTitle("Failed Quiz Uploads");
    setupViews();
  }

  /**
   * The adapter's checkAllUploads passes true only when every upload ended up submitted. Returns
   * early while the activity is finishing, so no dialog is built for a closing screen.
   */
  @Override public void showUploadStatus(boolean success) {
    if (isFinishing()) return;
    String title;
    String message;
    DialogInterface.OnClickListener positiveListener = null;
    if (success) {
      title = "UPLOADS SUCCESSFUL";
      message = "All your failed uploads have been successfully submitted to the server";
    } else {
      title = "UPLOAD STATUS";
      message = "All of your previously failed uploads could not be submitted to the server right now, they are safe on your phone "
        + "and we will try to upload them the next time you open your app again. You can now proceed to the login screen and take your quiz";
      // Only the failure dialog gets a retry action. Resetting sets unsubmitted uploads to IDLE,
      // and rebinding their rows starts them uploading again.
      positiveListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          adapter.resetUploads();
        }
      };
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    if (!success) {
      builder.setNegativeButton("TRY uploading again", positiveListener);
    }
    builder.show();
  }

  /**
   * Used for a tapped row that is already submitted; the adapter passes the complete text.
   */
  @Override public void showError(String error) {
    new AlertDialog.Builder(this).setTitle("Quiz Submission")
        .setMessage(error)
        .setCancelable(true)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
  }
}
