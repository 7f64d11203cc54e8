package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.clicker.CourseSelectionActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Taking a quiz online: open it, answer, move, attachments, countdown, calculator (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class QuizTakeJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Waits (bounded) for background work, running the main looper meanwhile. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Logs student1 in through the login screen. */
    static void login() {
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_email_id)).getEditText().setText("student1@example.com");
        ((TextInputLayout) login.findViewById(R.id.til_code)).getEditText().setText("4821lo");
        login.findViewById(R.id.login_btn).performClick();
        await("login", login::isFinishing);
    }

    @Test
    public void opensQuizFromCourseList() {
        login();
        CourseSelectionActivity courses = Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
        System.out.println("Courses: " + Screens.visibleTexts(courses));
    }
}
