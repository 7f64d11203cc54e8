/*
 * Wires a list row's four text views into the attendance ViewHolder and later releases them.
 * ButterKnife.bind(this, itemView) in the ViewHolder constructor reaches this constructor, which
 * looks each view up by id in the row. findRequiredViewAsType throws if a view is absent or is not
 * a TextView.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class AttendanceListActivity$AttendanceListAdapter$ViewHolder_ViewBinding implements Unbinder {

    private AttendanceListActivity.AttendanceListAdapter.ViewHolder target;

    public AttendanceListActivity$AttendanceListAdapter$ViewHolder_ViewBinding(
            AttendanceListActivity.AttendanceListAdapter.ViewHolder target, View source) {
        this.target = target;

        target.tv_state = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'tv_state'", TextView.class);
        target.tv_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tv_date'", TextView.class);
        target.attendance_reason =
                Utils.findRequiredViewAsType(source, R.id.attendance_reason, "field 'attendance_reason'", TextView.class);
        target.fab_state = Utils.findRequiredViewAsType(source, R.id.fab_state, "field 'fab_state'", TextView.class);
    }

    @Override
    public void unbind() {
        AttendanceListActivity.AttendanceListAdapter.ViewHolder target = this.target;
        // Clearing target before nulling the fields means a second unbind stops here instead of
        // touching a released holder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_state = null;
        target.tv_date = null;
        target.attendance_reason = null;
        target.fab_state = null;
    }
}
