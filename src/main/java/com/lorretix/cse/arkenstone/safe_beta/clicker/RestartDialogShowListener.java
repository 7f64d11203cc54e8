/*
 * Gives a restart dialog its confirm behaviour once the dialog is showing, holding the activity,
 * dialog, input field and quiz that RestartConfirmClickListener reads.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class RestartDialogShowListener implements DialogInterface.OnShowListener {

    final QuizListActivity activity;
    final androidx.appcompat.app.AlertDialog alertDialog;
    final EditText input;
    final Quiz quiz;

    RestartDialogShowListener(QuizListActivity activity, androidx.appcompat.app.AlertDialog alertDialog, EditText input, Quiz quiz){
        this.activity = activity;
        this.alertDialog = alertDialog;
        this.input = input;
        this.quiz = quiz;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // Setting the listener on the Button replaces the dialog's own handler, so a tap no longer
        // dismisses the dialog on its own; the button is only available once the dialog is
        // showing.
        Button b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setOnClickListener(new RestartConfirmClickListener(this,dialog));
    }
}
