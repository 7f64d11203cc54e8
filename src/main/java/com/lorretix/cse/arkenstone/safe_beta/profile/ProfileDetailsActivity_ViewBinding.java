/*
 * Wires a ProfileDetailsActivity to its inflated layout. The constructor looks up each required
 * view in source, casts it and stores it in the activity's fields. It then attaches debounced
 * click listeners that forward to the activity's handler methods. Every lookup runs during
 * construction, so source must already hold the full layout when this object is built.
 */
package com.lorretix.cse.arkenstone.safe_beta.profile;

import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_v2.R;

/**
 * Binds the views and click handlers of {@link ProfileDetailsActivity}.
 */
public class ProfileDetailsActivity_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled and whose handler methods receive the forwarded clicks.
     */
    private ProfileDetailsActivity target;

    /**
     * Holds the register button that the listener below is attached to, so the binding keeps a
     * reference to it.
     */
    private View regForCourseView;

    private View profileUpdateView;

    public ProfileDetailsActivity_ViewBinding(final ProfileDetailsActivity target,
                                              View source) {
        this.target = target;

        // Each findRequiredViewAsType call throws an exception that names the quoted field if the
        // id is missing or the view is of another type. Layout ids and field types must therefore
        // stay in step.
        target.til_reg_code = Utils.findRequiredViewAsType(source, R.id.til_registration_code,
                "field 'til_reg_code'", TextInputLayout.class);
        target.skv = Utils.findRequiredViewAsType(source, R.id.spin_kit,
                "field 'skv'", FrameLayout.class);
        target.til_name = Utils.findRequiredViewAsType(source, R.id.til_name,
                "field 'til_name'", TextInputLayout.class);
        target.til_roll_no = Utils.findRequiredViewAsType(source, R.id.til_roll_no,
                "field 'til_roll_no'", TextInputLayout.class);
        target.til_roll_no_edit = Utils.findRequiredViewAsType(source, R.id.til_roll_no_edit,
                "field 'til_roll_no_edit'", TextInputEditText.class);
        target.til_email_id_edit = Utils.findRequiredViewAsType(source, R.id.til_email_id_edit,
                "field 'til_email_id_edit'", TextInputEditText.class);
        target.til_email_id = Utils.findRequiredViewAsType(source, R.id.til_email_id,
                "field 'til_email_id'", TextInputLayout.class);
        target.cv_course_reg_profile_update = Utils.findRequiredViewAsType(source, R.id.cv_course_reg_profile_update,
                "field 'cv_course_reg_profile_update'", CardView.class);

        // Looked up without a cast because only its click is needed. The quoted text names the
        // handler in the failure message.
        regForCourseView = Utils.findRequiredView(source, R.id.btn_reg_for_course, "method 'onRegisterCourse'");
        // Butter Knife's debouncing listener ignores further clicks until the current one has been
        // handled, so a quick double tap reaches onRegisterCourse once.
        regForCourseView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View v
            ) {
                target.onRegisterCourse(v);
            }
        });
        profileUpdateView = Utils.findRequiredView(source, R.id.btn_profile_update, "method 'onUpdateProfile'");
        profileUpdateView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View v
            ) {
                target.onUpdateProfile(v);
            }
        });
    }

    @Override
    public void unbind() {
        ProfileDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.til_reg_code = null;
        target.skv = null;
        target.til_name = null;
        target.til_roll_no = null;
        target.til_roll_no_edit = null;
        target.til_email_id_edit = null;
        target.til_email_id = null;
        target.cv_course_reg_profile_update = null;

        regForCourseView.setOnClickListener(null);
        regForCourseView = null;
        profileUpdateView.setOnClickListener(null);
        profileUpdateView = null;
    }
}
