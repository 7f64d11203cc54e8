/*
 * Connects the activity's view fields to the views in its layout and clears them again. The
 * constructor looks up each id in the source view and fails if one is missing or of the wrong
 * type. unbind nulls the fields and the stored target, so a second unbind throws.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class FailedUploadListActivity_ViewBinding implements Unbinder {
  private FailedUploadListActivity target;

  public FailedUploadListActivity_ViewBinding(FailedUploadListActivity target, View source) {
    this.target = target;

    target.rvFailedUpload = Utils.findRequiredViewAsType(source, R.id.rv_failed_upload, "field 'rvFailedUpload'", RecyclerView.class);
    target.quiz_log_container = Utils.findRequiredViewAsType(source, R.id.quiz_log_container, "field 'quiz_log_container'", CardView.class);
    target.logs_file_name = Utils.findRequiredViewAsType(source, R.id.logs_file_name, "field 'logs_file_name'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FailedUploadListActivity target = this.target;
    // Reaching this point means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvFailedUpload = null;
    target.quiz_log_container = null;
    target.logs_file_name = null;

  }
}
