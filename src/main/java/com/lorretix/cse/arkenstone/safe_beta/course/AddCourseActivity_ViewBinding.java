/*
 * Connects AddCourseActivity's annotated fields to views in its layout and wires the submit button
 * to onCourseRegistrationSubmit. The constructor looks up each view by id and fails if a required
 * view is missing. unbind reverses this by clearing the fields and the click listener, and it may
 * run only once.
 */
package com.lorretix.cse.arkenstone.safe_beta.course;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class AddCourseActivity_ViewBinding implements Unbinder {
    private AddCourseActivity target;

    /**
     * Kept only here, so unbind can detach its listener; the activity has no field for it.
     */
    private View submitButtonView;

    public AddCourseActivity_ViewBinding(AddCourseActivity target, View source) {
        this.target = target;

        target.til_name = Utils.findRequiredViewAsType(source, R.id.til_name, "field 'til_name'", TextInputLayout.class);
        target.til_course_registration_code = Utils.findRequiredViewAsType(source, R.id.til_course_registration_code, "field 'til_course_registration_code'", TextInputLayout.class);
        target.til_roll_num = Utils.findRequiredViewAsType(source, R.id.til_roll_num, "field 'til_roll_num'", TextInputLayout.class);
        target.progressView = Utils.findRequiredView(source, R.id.course_reg_progress, "field 'progressView'");

        submitButtonView = Utils.findRequiredView(source, R.id.bt_submit_course_registration, "method 'onCourseRegistrationSubmit'");
        // The debouncing listener drops rapid repeat clicks, so a burst of taps sends one
        // registration request.
        submitButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCourseRegistrationSubmit();
            }
        });
    }

    @Override
    public void unbind() {
        AddCourseActivity target = this.target;
        // The target is cleared on the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.til_name = null;
        target.til_course_registration_code = null;
        target.til_roll_num = null;
        target.progressView = null;

        // Detaching the listener stops the button from calling into the released activity.
        submitButtonView.setOnClickListener(null);
        submitButtonView = null;
    }
}
