package com.lorretix.cse.arkenstone.safe_beta;

import static com.lorretix.cse.arkenstone.safe_beta.HomeJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorretix.cse.arkenstone.safe_beta.clicker.EditPollQuestionActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.PollActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.statistics.QuizStatistics;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** Previous submissions, their review, quiz statistics and the poll editor. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** student1 gets a stored submission of CS101.quiz1 like student2's. */
    @Before
    public void storeSubmission() {
        JsonObject mine = server.server.submissions().get(0).getAsJsonObject().deepCopy();
        mine.addProperty("id", 2);
        mine.addProperty("user", "student1");
        server.server.submissions().add(mine);
    }

    /** The page is appended and announced on the load's AsyncTask; a task queued after it runs once that is done. */
    static void backgroundTasksDone() {
        java.util.concurrent.FutureTask<Void> marker = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The row at this position, once the list has been laid out as a screen would. */
    static RecyclerView.ViewHolder row(RecyclerView rows, int position) {
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position);
    }

    private PreviousSubmissionActivity openPreviousSubmissions() {
        CourseListActivity home = HomeJobsTest.startAndLogIn().get();
        int cs101 = PrefUtils.getCourseItemsDetail().get(0).getCode().equals("CS101") ? 0 : 1;
        HomeMenusJobsTest.popup(home, cs101, R.id.mi_view_previous_quiz);
        Intent intent = HomeMenusJobsTest.next(home, PreviousSubmissionActivity.class);
        PreviousSubmissionActivity list = Robolectric.buildActivity(PreviousSubmissionActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.previous_submission_recycler_view);
        await("submissions", () -> rows.getAdapter().getItemCount() == 1);
        backgroundTasksDone();
        return list;
    }

    /** Taps the row of student1's submission: its review opens with its questions. */
    private static ViewPager openReview(PreviousSubmissionActivity list, RecyclerView.ViewHolder row) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        row.itemView.performClick();
        Intent review = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("2", review.getStringExtra("submission_id"));
        PreviousQuizActivity quiz = Robolectric.buildActivity(PreviousQuizActivity.class, review).setup().get();
        ViewPager pager = quiz.findViewById(R.id.previous_quiz_pager);
        ShadowLooper.idleMainLooper();
        QuizTakeJobsTest.finishBlankPages();
        await("questions", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return pager;
    }

    /** Every page of a review opens, answered or not, with its submitted answer and marks, paging forward and back. */
    @Test
    public void everyPageOfAReviewOpens() {
        JsonArray answers = server.server.submissions().get(1).getAsJsonObject().getAsJsonArray("quizData");
        answers.remove(6);   // the match question, unanswered
        answers.remove(3);   // the integer one
        // A second accepted set for the checkbox question, so that its review shows the "ANSWER:" view.
        JsonArray sets = server.server.state().getAsJsonArray("quizzes").get(0).getAsJsonObject()
                .getAsJsonArray("question_modules").get(0).getAsJsonObject().getAsJsonArray("questions")
                .get(1).getAsJsonObject().getAsJsonArray("answers");
        sets.add(JsonParser.parseString("[2]"));
        PreviousSubmissionActivity list = openPreviousSubmissions();
        ViewPager pager = openReview(list, row(list.findViewById(R.id.previous_submission_recycler_view), 0));
        int pages = pager.getAdapter().getCount();
        assertEquals(8, pages);
        // Forward, then back: a page that comes back is bound again with the loader's same views.
        for (int step = 0; step < 2 * pages - 1; step++) {
            int i = step < pages ? step : 2 * pages - 2 - step;
            pager.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
            androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertTrue(((TextView) page.getView().findViewById(R.id.marks)).getText().toString().contains("/"));
        }
    }

    @Test
    public void previousSubmissionOpensItsReviewWithMarksAndChatUpdates() {
        PreviousSubmissionActivity list = openPreviousSubmissions();
        RecyclerView rows = list.findViewById(R.id.previous_submission_recycler_view);
        RecyclerView.ViewHolder row = row(rows, 0);
        assertEquals("CS101.quiz1", ((TextView) row.itemView.findViewById(R.id.quiz_id)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.quiz_marks)).getText().toString().startsWith("Marks: "));
        openReview(list, row);

        // The instructor answers in the quiz's chat; the review's poll brings the new message id.
        JsonObject message = server.server.chat().get(0).getAsJsonObject().deepCopy();
        message.addProperty("messageId", 7);
        message.addProperty("quizUuid", "CS101.quiz1");
        message.addProperty("questionId", 1);
        server.server.chat().add(message);
        ShadowLooper.idleMainLooper(80, java.util.concurrent.TimeUnit.SECONDS);
        await("chat poll", () -> QuizStateMachine.getHighestId() == 7);
    }

    @Test
    public void statisticsOfAQuizShowOverallAndPerQuestion() {
        PreviousSubmissionActivity list = openPreviousSubmissions();
        RecyclerView rows = list.findViewById(R.id.previous_submission_recycler_view);
        RecyclerView.ViewHolder row = row(rows, 0);
        // The row's menu (an AppCompat PopupMenu, which Robolectric can't show) hands its item to the row.
        android.view.Menu menu = new androidx.appcompat.widget.PopupMenu(list, row.itemView).getMenu();
        list.getMenuInflater().inflate(R.menu.menu_quiz_recycler_view, menu);
        ((androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener) row).onMenuItemClick(menu.findItem(R.id.id_statistics_popup));
        Intent intent = HomeMenusJobsTest.next(list, QuizStatistics.class);
        QuizStatistics stats = Robolectric.buildActivity(QuizStatistics.class, intent).setup().get();
        TextView count = stats.findViewById(R.id.noofsubmission);
        await("overall", () -> count.getText().toString().equals("No. of submission received : 2"));
        RecyclerView questions = stats.findViewById(R.id.QuestionStatRecView);
        await("per question", () -> questions.getAdapter() != null && questions.getAdapter().getItemCount() > 0);

        // The first question's details: both submissions chose option B, so its slice is 100 % and A's 0 %.
        row(questions, 0).itemView.performClick();
        android.app.Dialog details = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("No response : 0", ((TextView) details.findViewById(R.id.no_response)).getText().toString());
        assertEquals("A 0.00%", ((TextView) details.findViewById(R.id.selected_pie_block)).getText().toString());
        im.dacer.androidcharts.PieView pie = details.findViewById(R.id.pie_view);
        ShadowLooper.idleMainLooper();
        pie.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP,
                pie.getWidth() * 0.75f, pie.getHeight() / 2f, 0));
        assertEquals("B 100.00%", ((TextView) details.findViewById(R.id.selected_pie_block)).getText().toString());
    }

    @Test
    public void previousSubmissionGroupsListCoursesWithSubmissions() {
        HomeJobsTest.startAndLogIn();
        com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity entry = HomeJobsTest.openEntry(null);
        entry.findViewById(R.id.bt_prev_submission).performClick();
        PreviousSubmissionGroupActivity groups = QuizTakeJobsTest.next(entry, PreviousSubmissionGroupActivity.class);
        RecyclerView rows = groups.findViewById(R.id.previous_submission_recycler_view);
        await("courses", () -> rows.getAdapter().getItemCount() == 1);
        backgroundTasksDone();
        row(rows, 0).itemView.performClick();
        Intent intent = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("courseId", 0));
    }

    @Test
    public void pollEditorAddsAndEditsSingleChoiceQuestions() {
        org.robolectric.android.controller.ActivityController<PollActivity> poll = Robolectric.buildActivity(PollActivity.class).setup();
        RecyclerView questions = poll.get().findViewById(R.id.rv_list);
        com.github.clans.fab.FloatingActionMenu menu = poll.get().findViewById(R.id.fab_add);
        menu.getChildAt(0).performClick();
        EditPollQuestionActivity editor = Robolectric.buildActivity(EditPollQuestionActivity.class,
                shadowOf(poll.get()).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.et_poll_que)).setText("Best language?");
        ((android.widget.EditText) editor.findViewById(R.id.et_option)).setText("Java");
        editor.findViewById(R.id.layout_add_option).performClick();
        ((android.widget.EditText) editor.findViewById(R.id.et_option)).setText("C");
        editor.findViewById(R.id.save_poll_que).performClick();
        poll.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, questions.getAdapter().getItemCount());
        assertEquals(java.util.Arrays.asList("Java", "C"),
                ((com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion) PollActivity.getQuestions().get(0)).options);

        questions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_que).performClick();
        EditPollQuestionActivity again = Robolectric.buildActivity(EditPollQuestionActivity.class,
                shadowOf(poll.get()).getNextStartedActivity()).setup().get();
        assertEquals("Best language?", ((android.widget.EditText) again.findViewById(R.id.et_poll_que)).getText().toString());
        ((android.widget.EditText) again.findViewById(R.id.et_poll_que)).setText("Fastest language?");
        again.findViewById(R.id.save_poll_que).performClick();
        assertEquals(1, PollActivity.getQuestions().size());
        assertEquals("Fastest language?", PollActivity.getQuestions().get(0).description);
        poll.recreate();                                         // e.g. a rotation keeps the questions
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((RecyclerView) poll.get().findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }
}
