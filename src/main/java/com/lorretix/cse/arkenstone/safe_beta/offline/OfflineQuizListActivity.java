package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUploadListActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the offline quizzes of one course: those already stored for the current user and those the
 * last sync listed for download. Download, start (password screen), instructor audio password and
 * pending submission are reached from each row; the password screens are shown over the list in
 * fl_dialog.
 */
public class OfflineQuizListActivity extends AppCompatActivity implements OfflineQuizListener,
        QuizInfoFragment.QuizInfoListener, AudioPasswordFragment.TransmissionListener {

    @BindView(R.id.rv_quizlist)
    RecyclerView rvQuizList;

    @BindView(R.id.spin_kit)
    FrameLayout fl_quiz_loading;

    @BindView(R.id.fl_dialog)
    FrameLayout fl_dialog;

    OfflineQuizListAdapter adapter;
    private String courseCode;
    private boolean classroom;
    private OfflineQuizItem selectedQuiz;
    private Fragment dialogFragment;

    public static void launch(Activity activity, String courseCode) {
        Intent intent = new Intent(activity, OfflineQuizListActivity.class);
        intent.putExtra("course_code", courseCode);
        activity.startActivity(intent);
    }

    /**
     * Shows only the course's "enter classroom" quizzes.
     */
    public static void launchForClassroom(Activity activity, String courseCode) {
        Intent intent = new Intent(activity, OfflineQuizListActivity.class);
        intent.putExtra("course_code", courseCode);
        intent.putExtra("classroom", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the list of the quiz's course with the password screen of that quiz already shown and
     * filled with the given password.
     */
    public static void launchWithPassword(Activity activity, String quizId, String zipPassword, QuizUser quizUser) {
        Intent intent = new Intent(activity, OfflineQuizListActivity.class);
        intent.putExtra("course_code", quizId.split("\\.")[0]);
        intent.putExtra("quiz_id", quizId);
        intent.putExtra("zip_password", zipPassword);
        intent.putExtra("quiz_user", quizUser);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_list);
        ButterKnife.bind(this);

        courseCode = getIntent().getStringExtra("course_code");
        classroom = getIntent().getBooleanExtra("classroom", false);
        setTitle(courseCode);

        rvQuizList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OfflineQuizListAdapter(new ArrayList<>(), this);
        rvQuizList.setAdapter(adapter);

        String quizId = getIntent().getStringExtra("quiz_id");
        if (quizId != null && savedInstanceState == null) {
            QuizUser quizUser = getIntent().getParcelableExtra("quiz_user");
            selectedQuiz = new OfflineQuizItem(quizId, quizUser);
            QuizInfoFragment fragment = QuizInfoFragment.newInstance(quizId, quizUser,
                    getIntent().getStringExtra("zip_password"));
            fragment.setListener(this);
            showDialog(fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadQuizList();
    }

    /**
     * Stored quizzes are read from their .info files; quizzes of the course listed by the last sync
     * but not stored yet are added as "Download Now".
     */
    void loadQuizList() {
        QuizUser user = OfflineQuizStore.getCurrentUser();
        ArrayList<OfflineQuizItem> items = new ArrayList<>();
        File dir = QuizZipSyncIntentService.getExtractedQuizDir(user);
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(".info") && isListed(name.substring(0, name.length() - 5))) {
                    OfflineQuizItem item = new OfflineQuizItem(name.substring(0, name.length() - 5), user);
                    if (!classroom || item.isClassroomEntry())
                        items.add(item);
                }
            }
        }
        adapter.setItems(items);
        ArrayList<OfflineQuizItem> listed = new ArrayList<>();
        if (QuizZipSyncIntentService.getAllQuizItems() != null) {
            for (OfflineQuizItem item : QuizZipSyncIntentService.getAllQuizItems()) {
                if (isListed(item.getId()) && (!classroom || item.isClassroomEntry()))
                    listed.add(item);
            }
        }
        adapter.addItems(listed);
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    private boolean isListed(String quizId) {
        return quizId != null && quizId.split("\\.")[0].equals(courseCode);
    }

    private void showDialog(Fragment fragment) {
        dialogFragment = fragment;
        fl_dialog.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_dialog, fragment).commit();
    }

    /**
     * The fragments report again from their onDestroy, so only the first call removes anything.
     */
    private void closeDialog() {
        if (dialogFragment == null)
            return;
        Fragment fragment = dialogFragment;
        dialogFragment = null;
        fl_dialog.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * "Download": fetches the quiz; onQuizFinished reports the result.
     */
    @Override
    public void onStatusChanged(OfflineQuizItem item, String status) {
        fl_quiz_loading.setVisibility(View.VISIBLE);
        new DownloadQuizTask(adapter, this, item).execute();
    }

    /**
     * "Start": asks for the quiz password.
     */
    @Override
    public void onItemStarted(OfflineQuizItem item) {
        selectedQuiz = item;
        QuizInfoFragment fragment = QuizInfoFragment.newInstance(item.getId(), item.getUser());
        fragment.setListener(this);
        showDialog(fragment);
    }

    /**
     * "Manage" (instructor): transmits the quiz password as audio.
     */
    @Override
    public void onItemRemoved(OfflineQuizItem item) {
        selectedQuiz = item;
        AudioPasswordFragment fragment = AudioPasswordFragment.newInstance(item.getId(), item.getUser());
        fragment.setListener(this);
        showDialog(fragment);
    }

    /**
     * "Submit": the answers wait for upload, which the pending submissions screen retries.
     */
    @Override
    public void onItemDownloaded(OfflineQuizItem item) {
        FailedUploadListActivity.start(this, null);
    }

    public void onQuizFinished(OfflineQuizItem quiz, String result) {
        fl_quiz_loading.setVisibility(View.GONE);
        if (!result.equals("success")) {
            Snackbar.make(findViewById(R.id.quiz_list_selection), result, Snackbar.LENGTH_LONG).show();
        }
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * A verified password starts the quiz; otherwise the password screen is closed.
     */
    @Override
    public void onStateChanged(boolean isStart) {
        if (isStart && selectedQuiz != null) {
            // Read again, so the password and QR password just stored are included.
            OfflineQuizItem quiz = new OfflineQuizItem(selectedQuiz.getId(), selectedQuiz.getUser());
            quiz.offline = true;
            QuizState.setOfflineQuiz(quiz);
            Intent intent = new Intent(this, QuizActivity.class);
            intent.putExtra("quizKey", selectedQuiz.getId());
            intent.putExtra("quizSubmissionKey", selectedQuiz.getKeystate());
            startActivity(intent);
        }
        closeDialog();
    }

    @Override
    public void onTransmissionEnded() {
        closeDialog();
    }
}
