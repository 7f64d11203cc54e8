package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizStatusActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What becomes of the answers: submit, autosave, image answers, event log, retry (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SubmitJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Waits (bounded) for background work, running the main looper and its clock meanwhile. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** From the start: log in, open CS101's quiz list, pick Quiz 1, START; returns the quiz screen once its questions show. */
    static QuizActivity openQuiz() {
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_email_id)).getEditText().setText("student1@example.com");
        ((TextInputLayout) login.findViewById(R.id.til_code)).getEditText().setText("4821lo");
        login.findViewById(R.id.login_btn).performClick();
        await("login", login::isFinishing);

        QuizListActivity list = Robolectric.buildActivity(QuizListActivity.class,
                new Intent().putExtra("extra_course_id_for_quiz_list", "CS101")).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_quizlist);
        await("quiz list", () -> rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("auth", list::isFinishing);
        Intent start = shadowOf(list).getNextStartedActivity();
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, start).setup().get();
        await("questions", () -> quiz.findViewById(R.id.quiz_ui).isShown() && find(quiz.findViewById(R.id.quiz_pager), RadioButton.class) != null);
        return quiz;
    }

    @Test
    public void submitsAnswersAndShowsSubmittedState() {
        QuizActivity quiz = openQuiz();
        find(quiz.findViewById(R.id.quiz_pager), RadioButton.class).performClick();
        shadowOf(quiz).clickMenuItem(R.id.menu_submit_quiz);
        await("submission", () -> server.server.submissions().size() > 1);
        JsonObject s = server.server.submissions().get(1).getAsJsonObject();
        System.out.println("Stored: " + s);
        assertEquals("student1", s.get("user").getAsString());
        assertTrue(s.has("submissionTime") && s.has("quizLog"));
        Intent status = shadowOf(quiz).getNextStartedActivity();
        assertEquals(QuizStatusActivity.class.getName(), status.getComponent().getClassName());
        QuizStatusActivity shown = Robolectric.buildActivity(QuizStatusActivity.class, status).setup().get();
        System.out.println("Status shows: " + Screens.visibleTexts(shown));
    }
}
