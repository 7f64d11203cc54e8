/*
 * Shows the quizzes already available offline in a list and prompts the user to sync when there
 * are none. onCreate must run its steps in order: bind the views, build an empty adapter, check
 * the user's extracted quiz directory, then fill the list from
 * QuizZipSyncIntentService.getAllQuizItems. After that it initializes LocalVPNService and starts
 * the sync work. The activity is the adapter's OfflineQuizListener, so a tap on an item whose
 * status is "Download Now" opens a download confirmation dialog. The sync menu item checks network
 * access and a stored login token, and shows a toast when either is missing.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadableQuizListActivity extends AppCompatActivity implements OfflineQuizListener {

    /**
     * Filled by the generated binding during ButterKnife.bind and null before that, so it can only
     * be used after the bind call in onCreate.
     */
    @BindView(R.id.rv_quizlist)
    RecyclerView rvQuizList;

    /**
     * Created in setupList. loadQuizList calls addItems on it, so setupList has to run first.
     */
    OfflineQuizListAdapter adapter;

    /**
     * savedInstanceState is not read here. The list always starts empty and only gets items from
     * loadQuizList.
     */
    private void setupList(Bundle savedInstanceState) {
        rvQuizList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OfflineQuizListAdapter(new ArrayList<>(), this);
        rvQuizList.setAdapter(adapter);

        setTitle("Downloadable Quizzes");
    }

    private void showSyncDialog(String dialogText) {
        // Skips building a dialog over an activity that is already finishing.
        if (this.isFinishing())
            return;

        // The dialog cannot be cancelled, so the user has to choose a button. GO BACK closes the
        // whole activity, not just the dialog.
        AlertDialog mConfirmDialog = new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton("SYNC QUIZZES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton("GO BACK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        DownloadableQuizListActivity.this.finish();
                    }
                })

                .create();

        mConfirmDialog.show();
    }

    /**
     * The positive button is labelled CANCEL and only dismisses the dialog. The download choice is
     * the negative button.
     */
    private void showDownloadDialog(OfflineQuizItem item) {
        AlertDialog mConfirmDialog = new AlertDialog.Builder(this)
                .setMessage("Download quiz " + item.getName())
                .setCancelable(false)
                .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Download-QUIZ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })

                .create();

        mConfirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz_list);

        // Has to come after setContentView so that rv_quizlist exists in the layout, and before
        // setupList, which uses rvQuizList.
        ButterKnife.bind(this);

        setupList(savedInstanceState);
        // The adapter must already exist at this point, because loadQuizList may add items to it
        // or open the sync dialog.
        checkOfflineStorage();
        loadQuizList();


        LocalVPNService.initialize(this);
        QuizStateMachine.startSyncWork();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        getMenuInflater().inflate(R.menu.menu_quiz_list_offline, menu );

        return true ;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int itemId = item.getItemId();

        // Only the sync item is handled. Any other id skips straight to the return.
        if ((itemId == R.id.id_sync_quizzes) ){

            if (NetworkUtils.checkInternetAvailable()) {
                // A null token means the user is online but not logged in, so they get a login
                // hint instead.
                if (PrefsManager.getStoredToken() == null) {
                    Toast.makeText(this, "You need to login to see available quizzes for download",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "No network access",
                        Toast.LENGTH_LONG).show();
            }
        }

        // Returns false for every item, including the sync item handled above.
        return false ;
    }

    @Override
    public void onStatusChanged(OfflineQuizItem quizItem, String status) {

    }

    @Override
    public void onItemStarted(OfflineQuizItem quizItem) {
        // Only the exact text "Download Now" opens the dialog, and other statuses are ignored. The
        // item's status must be non-null for this comparison.
        if (quizItem.getStatus().equals("Download Now")) {
            showDownloadDialog(quizItem);
        }
    }

    @Override
    public void onItemRemoved(OfflineQuizItem quizItem) {

    }

    @Override
    public void onItemDownloaded(OfflineQuizItem quizItem) {

    }

    public void checkOfflineStorage() {
        // The extracted quiz directory is looked up for the current offline user.
        File dirPath = QuizZipSyncIntentService.getExtractedQuizDir(OfflineQuizStore.getCurrentUser());
        if (dirPath.exists()) {
            dirPath.isDirectory();
        }
    }

    public void loadQuizList() {
        ArrayList<OfflineQuizItem> allQuizItems = QuizZipSyncIntentService.getAllQuizItems();
        // A null list is logged separately from an empty one, but both lead to the sync dialog
        // below.
        if (allQuizItems == null){
            Log.d("QuizZipSync", "allQuizItems is null");
        }
        else{
            QuizStateMachine.logInfo("Offline Quiz List loaded with size " + allQuizItems.size());
        }

        // For example, a list of 3 items goes into the adapter, while null or a list of size 0
        // shows the non-cancellable sync prompt.
        if (allQuizItems != null && !allQuizItems.isEmpty()) {
            adapter.addItems(allQuizItems);
        } else {
            showSyncDialog("No Quizzes are listed for any course currently, sync quizzes manually");
        }
    }
}
