/*
 * Connects EntryActivity's layout to its fields and click handlers. The constructor looks up four
 * views into the activity's fields and attaches ten debouncing click listeners that call the
 * activity's methods. It keeps each clicked view so unbind can detach it. unbind clears the
 * activity's bound fields and removes every listener, so the views no longer hold the activity.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class EntryActivity_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, which makes a second unbind do nothing.
     */
    private EntryActivity target;
    /**
     * These view fields are kept only so unbind can remove the listener from each bound view.
     */
    private View logoutView;
    private View exitpassView;
    private View markAttendanceView;
    private View prevSubmissionView;
    private View registerToCourseView;
    private View passcodeView;
    private View instructorProfileView;
    private View giveOnlineQuizView;
    private View downloadQuizView;
    private View pendingSubmissionView;

    public EntryActivity_ViewBinding(EntryActivity target, View source) {
        this.target = target;

        View view;
        // Utils.findRequiredView throws when the id is not found in the source view, so each of
        // these views must exist there. The quoted string names the field or method in that error.
        target.loggedInUserTv = Utils.findRequiredViewAsType(source, R.id.tv_logged_in_user, "field 'loggedInUserTv'", TextView.class);
        target.login_logout_tv = Utils.findRequiredViewAsType(source, R.id.tv_login_logout, "field 'login_logout_tv'", TextView.class);
        target.overlay=Utils.findRequiredView(source,R.id.overlay,"field 'overlay'");
        target.mActivityProgress=Utils.findRequiredViewAsType(source,R.id.activity_progress,"field 'mActivityProgress'",ProgressBar.class);
        // The logout button calls onLogin, which logs the user out and opens the login screen.
        view = Utils.findRequiredView(source, R.id.bt_logout, "method 'onLogin'");
        logoutView = view;
        // DebouncingOnClickListener drops repeat clicks until the next frame, so a quick double
        // tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_give_online_quiz, "method 'onGiveOnlineQuiz'");
        giveOnlineQuizView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGiveOnlineQuiz();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_register_to_course, "method 'onAddCourse'");
        registerToCourseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddCourse();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_download_quiz, "method 'onDownloadQuiz'");
        downloadQuizView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDownloadQuiz();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_prev_submission, "method 'onPrevSubmission'");
        prevSubmissionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPrevSubmission();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_pending_submission, "method 'onPendingSubmission'");
        pendingSubmissionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPendingSubmission();
            }
        });
        // This listener and the instructor profile listener pass the clicked view to the activity;
        // the other handlers take no argument.
        view = Utils.findRequiredView(source, R.id.mark_attendance, "method 'launchAttendanceModule'");
        markAttendanceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.launchAttendanceModule(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_exitpass, "method 'onExitpassClick'");
        exitpassView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onExitpassClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_passcode, "method 'onPasscodeClick'");
        passcodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPasscodeClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_instructor_profile, "method 'onInstructorProfile'");
        instructorProfileView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onInstructorProfile(p0);
            }
        });

    }


    @Override
    public void unbind() {
        // Clearing this.target first makes any later call a no-op.
        EntryActivity target = this.target;
        if (target != null) {
            this.target = null;

            target.loggedInUserTv = null;
            target.login_logout_tv = null;
            target.mActivityProgress = null;
            target.overlay = null;

            // Removing each listener stops the view from keeping the activity reachable through
            // the anonymous class.
            logoutView.setOnClickListener(null);
            logoutView = null;
            giveOnlineQuizView.setOnClickListener(null);
            giveOnlineQuizView = null;
            registerToCourseView.setOnClickListener(null);
            registerToCourseView = null;
            downloadQuizView.setOnClickListener(null);
            downloadQuizView = null;
            prevSubmissionView.setOnClickListener(null);
            prevSubmissionView = null;
            pendingSubmissionView.setOnClickListener(null);
            pendingSubmissionView = null;
            markAttendanceView.setOnClickListener(null);
            markAttendanceView = null;
            exitpassView.setOnClickListener(null);
            exitpassView = null;
            passcodeView.setOnClickListener(null);
            passcodeView = null;
            instructorProfileView.setOnClickListener(null);
            instructorProfileView = null;
        }
    }
}
