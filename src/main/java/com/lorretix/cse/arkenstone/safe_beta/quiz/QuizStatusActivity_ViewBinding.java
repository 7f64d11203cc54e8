/*
 * Binds QuizStatusActivity to its layout. The constructor looks up four status text views and two
 * buttons by id, stores them in the activity's fields, and routes clicks on the exit, submit and
 * rate-us views to stop, submitQuiz and rateUs. unbind reverses all of this and may run only once;
 * a second call throws IllegalStateException.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class QuizStatusActivity_ViewBinding implements Unbinder {
  private QuizStatusActivity target;

  private View exitQuizView;

  private View submitQuizView;

  private View rateUsView;

  public QuizStatusActivity_ViewBinding(final QuizStatusActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source, and the quoted text names the
    // field in that error.
    target.tvuuid = Utils.findRequiredViewAsType(source, R.id.quiz_stat_id, "field 'tvuuid'", TextView.class);
    target.subStatus = Utils.findRequiredViewAsType(source, R.id.tv_sub_stat, "field 'subStatus'", TextView.class);
    target.subMsg = Utils.findRequiredViewAsType(source, R.id.tv_sub_msg, "field 'subMsg'", TextView.class);
    target.subUser = Utils.findRequiredViewAsType(source, R.id.tv_sub_user, "field 'subUser'", TextView.class);
    view = Utils.findRequiredView(source, R.id.exit_quiz, "field 'bt_exit_quiz' and method 'stop'");
    target.bt_exit_quiz = Utils.castView(view, R.id.exit_quiz, "field 'bt_exit_quiz'", Button.class);
    exitQuizView = view;
    // DebouncingOnClickListener drops a click that comes right after another debounced click, so a
    // fast double tap calls stop only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stop(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.submit_quiz, "field 'bt_submit_quiz' and method 'submitQuiz'");
    target.bt_submit_quiz = Utils.castView(view, R.id.submit_quiz, "field 'bt_submit_quiz'", Button.class);
    submitQuizView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitQuiz(p0);
      }
    });
    // The rate-us view has no field in the activity; this class keeps only its reference and
    // listener, for unbind.
    view = Utils.findRequiredView(source, R.id.quiz_status_rate_us, "method 'rateUs'");
    rateUsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rateUs(p0);
      }
    });
  }

  @Override
  public void unbind() {
    QuizStatusActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first so that a second unbind fails fast, and the listeners are then
    // removed so the views no longer point back to the activity.
    this.target = null;

    target.tvuuid = null;
    target.subStatus = null;
    target.subMsg = null;
    target.subUser = null;
    target.bt_exit_quiz = null;
    target.bt_submit_quiz = null;

    exitQuizView.setOnClickListener(null);
    exitQuizView = null;
    submitQuizView.setOnClickListener(null);
    submitQuizView = null;
    rateUsView.setOnClickListener(null);
    rateUsView = null;
  }
}
