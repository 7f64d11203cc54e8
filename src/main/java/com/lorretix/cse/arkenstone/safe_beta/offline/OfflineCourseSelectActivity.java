/*
 * Lets the user type a course code and opens OfflineQuizListActivity for it, but only when a quiz
 * file for that course has already been extracted for the current user. A blank entry marks the
 * field with an error. A failed network check stops there. A missing folder or course instead
 * offers a sync, which shows the progress dialog created in onCreate until the result receiver's
 * callback dismisses it.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;

public class OfflineCourseSelectActivity extends AppCompatActivity {
    @BindView(R.id.et_course_id)
    EditText courseIdEt;
    /**
     * Created on the first sync request and reused by later ones.
     */
    private CallbackResultReceiver syncResultReceiver;
    /**
     * Created in onCreate, shown when a sync starts and dismissed by the result callback.
     */
    ProgressDialog progressDialog;

    /**
     * The code is trimmed first, so an entry of only spaces counts as empty. If
     * NetworkUtils.checkNetworkState fails, the method returns without opening anything.
     */
    @OnClick
    public void onCourseIdSubmit() {
        String courseCode = courseIdEt.getText().toString().trim();
        if (!courseCode.isEmpty()) {
            if (!NetworkUtils.checkNetworkState(this, true)) {
                return;
            }
            openCourse(courseCode);
        } else {
            courseIdEt.setError("Please enter something");
        }
    }

    /**
     * isCourseAvailable shows any sync dialog itself, so nothing else happens here when it returns
     * false.
     */
    private void openCourse(String courseCode) {
        if (isCourseAvailable(courseCode)) {
            OfflineQuizListActivity.launch(this,courseCode);
        }
    }

    /**
     * Matches the part of each file name before the first dot (the course of a quiz id) against
     * the code as typed (trimmed), as the quiz list does. A missing folder offers a first sync; an
     * existing folder with no match offers a re-sync.
     */
    private boolean isCourseAvailable(String courseCode) {
        File courseFolder = QuizZipSyncIntentService.getExtractedQuizDir(OfflineQuizStore.getCurrentUser());
        if (courseFolder.exists()) {
            if (courseFolder.isDirectory()) {
                File[] courseDirs = courseFolder.listFiles();
                for (File dir : courseDirs) {
                    // A name such as CS101.quiz1 gives CS101, and a name with no dot is compared
                    // whole. The comparison is case-sensitive.
                    if (dir.getName().trim().split("\\.")[0].equals(courseCode)) {

                        return true;
                    }
                }
                // Reached only when no file name matched. An existing path that is not a directory
                // returns false with no dialog.
                showSyncDialog(R.string.dialog_course_not_available);
            }
        } else {
            showSyncDialog(R.string.dialog_not_yet_synced);
        }
        return false;
    }

    private void registerSyncReceiver() {
        if (syncResultReceiver != null)
            return;
        syncResultReceiver = new CallbackResultReceiver(new Handler());
        syncResultReceiver.setCallback(new ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0:
                        Toast.makeText(OfflineCourseSelectActivity.this, "sync failed", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(OfflineCourseSelectActivity.this, "sync success", Toast.LENGTH_LONG).show();
                }
                // Dismissed for every result code, including codes other than 0 and 1, which show
                // no toast.
                progressDialog.dismiss();
            }
        });
    }

    private void showSyncDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.bt_sync_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialog.setMessage("syncing quizzes");
                        progressDialog.show();
                        // Registered before the sync starts, so the service gets a non-null
                        // receiver.
                        registerSyncReceiver();
                        QuizZipSyncIntentService.startForegroundSync(OfflineCourseSelectActivity.this, syncResultReceiver);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_course_select);
        ButterKnife.bind(this);
        // Must exist before any sync dialog button is pressed, because both the button and the
        // result callback use it.
        progressDialog=new ProgressDialog(this);
    }
}
