/*
 * Binds the seven view fields of an OfflineQuizListAdapter.ViewHolder to views found by id under a
 * given root view, and clears them again on unbind. All lookups happen in the constructor, so a
 * layout that lacks one of the views fails at bind time. unbind may run only once, because it
 * drops its target and throws on a second call.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class OfflineQuizListAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Held only from construction until unbind; a null value marks the bindings as cleared.
     */
    private OfflineQuizListAdapter.ViewHolder target;

    public OfflineQuizListAdapter$ViewHolder_ViewBinding(OfflineQuizListAdapter.ViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another class. The
        // quoted field name is what that error message reports.
        target.quizIdTv = Utils.findRequiredViewAsType(source, R.id.tv_quiz_id, "field 'quizIdTv'", TextView.class);
        target.quizDescTv = Utils.findRequiredViewAsType(source, R.id.tv_quiz_description, "field 'quizDescTv'", TextView.class);
        target.quizDurationTv = Utils.findRequiredViewAsType(source, R.id.tv_quiz_remaining_duration, "field 'quizDurationTv'", TextView.class);
        target.submissionStatusTv = Utils.findRequiredViewAsType(source, R.id.tv_submission_status, "field 'submissionStatusTv'", TextView.class);
        target.startButton = Utils.findRequiredViewAsType(source, R.id.start_button, "field 'startButton'", Button.class);
        target.cl_offline_quiz_item = Utils.findRequiredViewAsType(source, R.id.cl_offline_quiz_item, "field 'cl_offline_quiz_item'", ConstraintLayout.class);
        target.tv_submission_image_pending = Utils.findRequiredViewAsType(source, R.id.tv_submission_image_pending, "field 'tv_submission_image_pending'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OfflineQuizListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are nulled, so a repeated unbind hits the check above.
        this.target = null;

        target.quizIdTv = null;
        target.quizDescTv = null;
        target.quizDurationTv = null;
        target.submissionStatusTv = null;
        target.startButton = null;
        target.cl_offline_quiz_item = null;
        target.tv_submission_image_pending = null;
    }
}
