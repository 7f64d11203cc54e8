/*
 * Binds the quiz list RecyclerView and two FrameLayouts of OfflineQuizListActivity. There are no
 * click handlers, so unbind only clears these fields and does nothing if called again.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class OfflineQuizListActivity_ViewBinding implements Unbinder {
    private OfflineQuizListActivity target;
    public OfflineQuizListActivity_ViewBinding(OfflineQuizListActivity target, View view) {
        this.target=target;
        /*No on click events*/

        target.rvQuizList= Utils.findRequiredViewAsType(view, R.id.rv_quizlist, "field 'rvQuizList'", RecyclerView.class);
        // Bound from the spin_kit id, although the field is named fl_quiz_loading. Each lookup
        // throws if its id is missing from the layout.
        target.fl_quiz_loading=Utils.findRequiredViewAsType(view,R.id.spin_kit,"field 'fl_quiz_loading'", FrameLayout.class);
        target.fl_dialog=Utils.findRequiredViewAsType(view,R.id.fl_dialog,"field 'fl_dialog'", FrameLayout.class);


    }

    @Override
    public void unbind() {
        OfflineQuizListActivity target = this.target;
        if (target != null) {
            this.target = null;

            target.rvQuizList = null;
            target.fl_quiz_loading = null;
            target.fl_dialog = null;
        }
    }

}
