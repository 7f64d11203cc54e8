/*
 * Connects the quiz list RecyclerView from the activity's layout to QuizListActivity.rvQuizList,
 * and clears that field again on unbind.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class QuizListActivity_ViewBinding implements Unbinder {
  private QuizListActivity target;

  public QuizListActivity_ViewBinding(QuizListActivity target, View source) {
    this.target = target;

    // Throws when the layout has no view with this id or when the view is not a RecyclerView.
    target.rvQuizList = butterknife.internal.Utils.findRequiredViewAsType(source,
        R.id.rv_quizlist, "field 'rvQuizList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    QuizListActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvQuizList = null;
  }
}
