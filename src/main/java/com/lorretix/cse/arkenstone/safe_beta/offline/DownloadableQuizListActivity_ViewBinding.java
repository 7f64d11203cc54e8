/*
 * Binds the activity's quiz list field to the rv_quizlist view found in the source view, and
 * clears it again on unbind. Calling unbind a second time throws, because the target has already
 * been set to null.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class DownloadableQuizListActivity_ViewBinding implements Unbinder {
  private DownloadableQuizListActivity target;

  public DownloadableQuizListActivity_ViewBinding(DownloadableQuizListActivity target,
      View source) {
    this.target = target;

    // Throws if rv_quizlist is missing from the source view or is not a RecyclerView.
    target.rvQuizList = Utils.findRequiredViewAsType(source, R.id.rv_quizlist, "field 'rvQuizList'", RecyclerView.class);
  }

  @Override

  public void unbind() {
    DownloadableQuizListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind call fail with the exception above.
    this.target = null;

    target.rvQuizList = null;
  }
}
