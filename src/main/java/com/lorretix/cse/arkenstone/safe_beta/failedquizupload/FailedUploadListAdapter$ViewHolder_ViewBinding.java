/*
 * Fills a list row's view fields from its item layout and clears them on unbind. Six lookups are
 * cast to TextView, and the progress view is fetched as a plain View because its field is declared
 * as View. Any id missing from the row layout makes construction fail, so the layout and these ids
 * must change together. unbind may run only once: it drops the target first and throws if called
 * again.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class FailedUploadListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FailedUploadListAdapter.ViewHolder target;

  @UiThread
  public FailedUploadListAdapter$ViewHolder_ViewBinding(FailedUploadListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.quizIdTv = Utils.findRequiredViewAsType(source, R.id.tv_quiz_id, "field 'quizIdTv'", TextView.class);
    target.studentNameTv = Utils.findRequiredViewAsType(source, R.id.tv_student_name, "field 'studentNameTv'", TextView.class);
    target.quizUploadTryTime = Utils.findRequiredViewAsType(source, R.id.tv_last_upload_try_time, "field 'quizUploadTryTime'", TextView.class);
    target.submission_time = Utils.findRequiredViewAsType(source, R.id.tv_submission_time, "field 'submission_time'", TextView.class);
    target.status_uploading = Utils.findRequiredViewAsType(source, R.id.status_uploading, "field 'status_uploading'", TextView.class);
    target.tv_pending_images_submission = Utils.findRequiredViewAsType(source, R.id.tv_status_image, "field 'tv_pending_images_submission'", TextView.class);
    // No type is checked here, so any kind of view works for fl_uploading.
    target.uploadingView = Utils.findRequiredView(source, R.id.fl_uploading, "field 'uploadingView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FailedUploadListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quizIdTv = null;
    target.studentNameTv = null;
    target.quizUploadTryTime = null;
    target.submission_time = null;
    target.status_uploading = null;
    target.tv_pending_images_submission = null;
    target.uploadingView = null;
  }
}
