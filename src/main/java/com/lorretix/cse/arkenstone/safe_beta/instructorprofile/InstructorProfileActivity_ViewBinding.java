/*
 * Wires an InstructorProfileActivity to its views. The constructor looks up a spinner, a progress
 * view and a Group into the activity's fields. It also attaches debounced click listeners that
 * forward to switchToMarkAttendance and start_attendance. unbind() undoes all of this once: it
 * nulls the fields, detaches the listeners, and throws if called a second time.
 */
package com.lorretix.cse.arkenstone.safe_beta.instructorprofile;

import android.view.View;
import android.widget.Spinner;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class InstructorProfileActivity_ViewBinding implements Unbinder {
  private InstructorProfileActivity target;

  private View attendanceSwitchView;

  private View startAttendanceView;

  /**
   * Each required lookup throws IllegalStateException, naming the quoted field or method, when the
   * id is absent from source. Both clicked views are kept so unbind can detach their listeners.
   */
  public InstructorProfileActivity_ViewBinding(InstructorProfileActivity target, View source) {
    this.target = target;

    View view;
    target.courseListSpinner = Utils.findRequiredViewAsType(source, R.id.instructor_course_list, "field 'courseListSpinner'", Spinner.class);
    target.progressView = Utils.findRequiredView(source, R.id.http_progress, "field 'progressView'");
    target.attendance_start_form = Utils.findRequiredViewAsType(source, R.id.attendance_start_form, "field 'attendance_start_form'", Group.class);
    view = Utils.findRequiredView(source, R.id.attendance_switch, "method 'switchToMarkAttendance'");
    attendanceSwitchView = view;
    // DebouncingOnClickListener drops repeated clicks that arrive before the main thread has moved
    // on. A quick double tap therefore reaches the activity once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToMarkAttendance(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.start_attendance, "method 'start_attendance'");
    startAttendanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.start_attendance(v);
      }
    });
  }

  /**
   * Clearing target first means a second call finds it null and throws. The activity's fields and
   * both listeners are released so the views no longer reach the activity.
   */
  @Override
  public void unbind() {
    InstructorProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.courseListSpinner = null;
    target.progressView = null;
    target.attendance_start_form = null;

    attendanceSwitchView.setOnClickListener(null);
    attendanceSwitchView = null;
    startAttendanceView.setOnClickListener(null);
    startAttendanceView = null;
  }
}
