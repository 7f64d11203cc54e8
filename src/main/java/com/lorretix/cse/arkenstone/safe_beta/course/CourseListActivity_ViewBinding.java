/*
 * Connects CourseListActivity's fields to its layout and wires three buttons (scanner, refresh and
 * add-course) to their matching methods. The constructor's required lookups throw when an id is
 * missing. The scanner view is both stored in a typed field and given a click handler. unbind
 * clears the fields and detaches all three listeners, and it can run only once.
 */
package com.lorretix.cse.arkenstone.safe_beta.course;

import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class CourseListActivity_ViewBinding implements Unbinder {
    private CourseListActivity target;

    private View scannerButtonView;
    private View refreshButtonView;
    private View addCourseButtonView;

    public CourseListActivity_ViewBinding(CourseListActivity target, View source) {
        this.target = target;

        target.restOfUi = Utils.findRequiredViewAsType(source, R.id.grp_quiz_list, "field 'restOfUi'", Group.class);
        target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressView'", ProgressBar.class);
        // The scanner view is looked up once and then cast for the field. Its description names
        // both the field and the method, so a lookup failure mentions both uses.
        View scannerView = Utils.findRequiredView(source, R.id.scanner_button, "field 'scanner_button' and method 'scanner_click'");
        target.scanner_button = Utils.castView(scannerView, R.id.scanner_button, "field 'scanner_button'", FloatingActionButton.class);
        scannerButtonView = scannerView;
        // The debouncing listener drops rapid repeat taps, so one burst triggers scanner_click
        // once.
        scannerButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.scanner_click(view);
            }
        });
        // The refresh and add-course buttons have no field on the activity; these references exist
        // only so unbind can remove their listeners.
        refreshButtonView = Utils.findRequiredView(source, R.id.ib_refresh_button, "method 'onRefreshCourseListFromMenu'");
        refreshButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onRefreshCourseListFromMenu();
            }
        });
        addCourseButtonView = Utils.findRequiredView(source, R.id.ib_add_course_button, "method 'onAddCourseFromMenu'");
        addCourseButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAddCourseFromMenu();
            }
        });
    }

    @Override
    public void unbind() {
        CourseListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes any second call hit the check above and throw.
        this.target = null;

        target.restOfUi = null;
        target.progressView = null;
        target.scanner_button = null;

        // Each listener is detached, so the views no longer call into the released activity.
        scannerButtonView.setOnClickListener(null);
        scannerButtonView = null;
        refreshButtonView.setOnClickListener(null);
        refreshButtonView = null;
        addCourseButtonView.setOnClickListener(null);
        addCourseButtonView = null;
    }
}
