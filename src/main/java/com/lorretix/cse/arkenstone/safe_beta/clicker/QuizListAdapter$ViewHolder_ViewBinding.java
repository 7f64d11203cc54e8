/*
 * Looks up the four TextViews of a quiz row in the row's view and assigns them to the fields of
 * QuizListAdapter.ViewHolder. unbind nulls those fields and the stored holder, so it can run only
 * once.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class QuizListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private QuizListAdapter.ViewHolder target;

  public QuizListAdapter$ViewHolder_ViewBinding(QuizListAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so a row layout missing any of these ids or types throws at holder
    // creation.
    target.quizIdTv = butterknife.internal.Utils.findRequiredViewAsType(source,
        R.id.tv_quiz_id, "field 'quizIdTv'", TextView.class);
    target.quizDescTv = butterknife.internal.Utils.findRequiredViewAsType(source,
        R.id.tv_quiz_description, "field 'quizDescTv'", TextView.class);
    target.quizDurationTv = butterknife.internal.Utils.findRequiredViewAsType(source,
        R.id.tv_quiz_remaining_duration, "field 'quizDurationTv'", TextView.class);
    target.submissionStatusTv = butterknife.internal.Utils.findRequiredViewAsType(source,
        R.id.tv_submission_status, "field 'submissionStatusTv'", TextView.class);
  }

  @Override
  public void unbind() {
    QuizListAdapter.ViewHolder target = this.target;
    // target is cleared before the fields, which makes a repeated unbind fail fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quizIdTv = null;
    target.quizDescTv = null;
    target.quizDurationTv = null;
    target.submissionStatusTv = null;
  }
}
