/*
 * Handles taps on the restart dialog's Re-START button, reading the shared input, activity and
 * quiz from the show listener.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.content.DialogInterface;
import android.view.View;

class RestartConfirmClickListener implements View.OnClickListener{

    final DialogInterface dialog;
    final RestartDialogShowListener listener;
    RestartConfirmClickListener(RestartDialogShowListener showListener, DialogInterface dialog){
        this.listener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Case is ignored but spaces are not, so "YES" and "Yes" pass while " yes" fails. On a
        // match the quiz starts and the dialog closes; on a miss the field shows an error and the
        // dialog stays open.
        if (listener.input.getText().toString().toLowerCase().equals("yes")) {
            listener.activity.startQuiz(listener.quiz);
            dialog.dismiss();
        } else {
            listener.input.setError("Enter \"YES\" to confirm");
        }
    }
}
