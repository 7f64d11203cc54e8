package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The home screen (issue 13): course list, refresh, logout, registration, profile, chat, reminders, drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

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

    /** Runs the services the app started (the course sync) as the system would. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(QuizZipSyncIntentService.class.getName()))
                Robolectric.buildService(QuizZipSyncIntentService.class, service).create().startCommand(0, 1);
        }
    }

    /** Starts the launcher and logs student1 in through the login screen it opens. */
    static ActivityController<CourseListActivity> startAndLogIn() {
        ActivityController<CourseListActivity> home = Robolectric.buildActivity(CourseListActivity.class).setup();
        ShadowActivity.IntentForResult next = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(LoginPinActivity.class.getName(), next.intent.getComponent().getClassName());
        home.pause().stop();
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class, next.intent).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_email_id)).getEditText().setText("student1@example.com");
        ((TextInputLayout) login.findViewById(R.id.til_code)).getEditText().setText("4821lo");
        login.findViewById(R.id.login_btn).performClick();
        await("login", login::isFinishing);
        shadowOf(home.get()).receiveResult(next.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        home.restart().start().resume();
        runStartedServices();
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        await("course list", () -> list.getAdapter().getItemCount() == 2);
        return home;
    }

    @Test
    public void launcherLogsInAndListsCoursesWithStatus() {
        ActivityController<CourseListActivity> home = startAndLogIn();
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        await("status", () -> Screens.visibleTexts(home.get()).contains("VERIFIED"));
        List<String> texts = Screens.visibleTexts(home.get());
        System.out.println("Home shows: " + texts);
        assertTrue(texts.contains("CS101"));
        assertTrue(texts.contains("PH102"));
    }
}
