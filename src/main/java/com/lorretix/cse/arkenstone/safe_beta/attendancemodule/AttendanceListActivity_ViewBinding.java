/*
 * Finds the attendance RecyclerView by id when ButterKnife.bind(this) runs in onCreate, throwing
 * if it is absent or of another type. unbind nulls that field, and a second unbind throws because
 * the target is cleared first.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class AttendanceListActivity_ViewBinding implements Unbinder {
  private AttendanceListActivity target;

  public AttendanceListActivity_ViewBinding(AttendanceListActivity target, View source) {
    this.target = target;

    target.rv_attendanceList = Utils.findRequiredViewAsType(source, R.id.rv_attendanceList, "field 'rv_attendanceList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AttendanceListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv_attendanceList = null;
  }
}
