/*
 * Binds OfflineCourseSelectActivity's course code field and connects the submit button to
 * onCourseIdSubmit through a debouncing listener that drops repeat clicks until the next frame.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class OfflineCourseSelectActivity_ViewBinding implements Unbinder {
    private OfflineCourseSelectActivity target;
    private View submitCourseIdView;

    public OfflineCourseSelectActivity_ViewBinding(OfflineCourseSelectActivity target,View view) {
        this.target=target;

        // Both lookups throw if their id is missing from the view passed in.
        target.courseIdEt= Utils.findRequiredViewAsType(view,R.id.et_course_id,"field 'courseIdEt'", EditText.class);
        submitCourseIdView = Utils.findRequiredView(view, R.id.bt_submit_course_id, "method 'onCourseIdSubmit'");
        submitCourseIdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCourseIdSubmit();
            }
        });
    }
    @Override
    public void unbind() {
        // A second call throws IllegalStateException because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing the listener stops the button from holding a reference to the activity.
        submitCourseIdView.setOnClickListener(null);
        submitCourseIdView = null;
    }
}
