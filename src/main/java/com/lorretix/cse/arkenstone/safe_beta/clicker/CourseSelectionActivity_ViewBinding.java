/*
 * Binds CourseSelectionActivity's views and click handlers from a root view in the ButterKnife
 * pattern. The constructor finds each required view by id, assigns the activity's fields and
 * attaches debouncing click listeners that call the activity's handler methods. unbind reverses
 * this by nulling the fields and detaching the listeners.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class CourseSelectionActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind throws IllegalStateException.
   */
  private CourseSelectionActivity target;

  /**
   * Kept, like the two views below, only so that unbind can remove its click listener.
   */
  private View submitCourseIdView;

  private View offlineQuizView;

  private View prevSubmissionsView;

  public CourseSelectionActivity_ViewBinding(final CourseSelectionActivity target,
      View source) {
    this.target = target;

    View view;
    target.noCourseTv = Utils.findRequiredViewAsType(source, R.id.no_course_error, "field 'noCourseTv'", TextView.class);
    target.userNameEt = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'userNameEt'", EditText.class);
    target.courseListSpinner = Utils.findRequiredViewAsType(source, R.id.course_list, "field 'courseListSpinner'", Spinner.class);
    // The submit button is both a field and a click target, so it is found once, cast, and then
    // reused for the listener.
    view = Utils.findRequiredView(source, R.id.submit_course_id, "field 'courseIdSubmit' and method 'onCourseIdSubmit'");
    target.courseIdSubmit = Utils.castView(view, R.id.submit_course_id, "field 'courseIdSubmit'", Button.class);
    submitCourseIdView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not run the
    // handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCourseIdSubmit();
      }
    });
    // The offline-quiz and previous-submission views are not fields on the activity; only their
    // listeners are bound.
    view = Utils.findRequiredView(source, R.id.offline_quiz, "method 'gotoOfflineQuiz'");
    offlineQuizView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoOfflineQuiz();
      }
    });
    view = Utils.findRequiredView(source, R.id.prev_submissions, "method 'showPreviousSubmission'");
    prevSubmissionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showPreviousSubmission();
      }
    });
  }

  @Override
  public void unbind() {
    CourseSelectionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noCourseTv = null;
    target.userNameEt = null;
    target.courseListSpinner = null;
    target.courseIdSubmit = null;

    submitCourseIdView.setOnClickListener(null);
    submitCourseIdView = null;
    offlineQuizView.setOnClickListener(null);
    offlineQuizView = null;
    prevSubmissionsView.setOnClickListener(null);
    prevSubmissionsView = null;
  }
}
