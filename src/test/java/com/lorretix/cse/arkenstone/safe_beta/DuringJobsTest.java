package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizNavigationListener;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What runs beside a quiz (issue 11): the monitor, the local VPN, the question chat, image passcode, legacy navigation. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuringJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void initWorkManager() {
        ReflectionHelpers.setStaticField(AppPrefs.class, "store", null);
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        // Robolectric starts no content providers; Picasso's hands it its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lorretix.cse.arkenstone.safe_v2.com.squareup.picasso");
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
    }

    static ServiceController<QuizMonitorService> monitor;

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

    /** From the launcher: log in, tap CS101's card, start its downloaded quiz with its password; the quiz screen opens. */
    static ActivityController<QuizActivity> openQuiz() {
        CourseListActivity home = OfflineJobsTest.logIn("student1@example.com", "4821lo", true);
        OfflineQuizListActivity list = OfflineJobsTest.openCourse(home, 0);
        OfflineJobsTest.row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        OfflineJobsTest.start(list, "QUIZAB");
        Intent start = shadowOf(list).getNextStartedActivity();
        // As the system: binding the quiz's services hands over their messengers.
        Application app = RuntimeEnvironment.getApplication();
        monitor = Robolectric.buildService(QuizMonitorService.class);
        Intent bind = new Intent(app, QuizMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), monitor.get().onBind(bind));
        Intent bind2 = new Intent(app, QuizCountdownService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind2, bind2.getComponent(),
                Robolectric.buildService(QuizCountdownService.class).create().get().onBind(bind2));
        ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, start).setup();
        monitor.create().startCommand(0, 1);    // the start the quiz screen asked for
        for (WebView w : (Queue<WebView>) ReflectionHelpers.getField(PrefsManager.getLoader(), "idleWebViews"))
            shadowOf(w).getWebViewClient().onPageFinished(w, "http://safe_internal");
        try {
            await("questions", () -> quiz.get().findViewById(R.id.quiz_ui).isShown());
        } catch (AssertionError e) {
            throw new AssertionError(Screens.visibleTexts(quiz.get()).toString(), e);
        }
        return quiz;
    }

    static ArrayList<String> log() {
        return PrefUtils.getStringList(QuizState.getLogFileName(), new ArrayList<>());
    }

    static String lastLog() {
        ArrayList<String> l = log();
        return l.get(l.size() - 1);
    }

    static View overlay() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        return views.stream().filter(v -> v.findViewById(R.id.alert_button) != null).findFirst().orElse(null);
    }

    @Test
    public void a_monitorWatchesTheQuizAndShowsTheRedScreenWhenItLosesFocus() {
        ActivityController<QuizActivity> quiz = openQuiz();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !QuizMonitorService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app).getNextStartedService();
        assertNotNull("monitor started with the quiz", started);
        assertTrue(QuizMonitorService.isServiceRunning());
        assertTrue(log().stream().anyMatch(s -> s.contains("QMS started")));

        // The battery runs low while the quiz runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 4).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertTrue(lastLog(), lastLog().contains("Extremely low battery") && lastLog().contains("CRITICAL"));

        // The student switches to another app for 3 s and comes back.
        quiz.get().onWindowFocusChanged(false);
        quiz.pause();
        ShadowLooper.idleMainLooper();
        assertNotNull("red screen shown", overlay());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(64));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        quiz.resume();
        quiz.get().onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(null, overlay());
        assertEquals(null, shadowOf(nm).getNotification(64));
        String oof = log().stream().filter(s -> s.contains("OOF")).collect(Collectors.joining());
        assertTrue(oof, oof.contains("WARNING") && oof.contains("not focused for 3 seconds"));

        // Away again; on the red screen "Exit quiz", confirmed, leaves the quiz and stops the monitor.
        quiz.pause();
        ShadowLooper.idleMainLooper();
        View red = overlay();
        red.findViewById(R.id.exit_quiz).performClick();
        red.findViewById(R.id.bt_confrim_exit_quiz).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(quiz.get().isFinishing());
        assertEquals(QuizMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        monitor.destroy();
        assertFalse(QuizMonitorService.isServiceRunning());
        assertTrue(lastLog(), lastLog().contains("QMS stopped"));
    }

    /** Time away up to the 10 s warning is a WARNING, longer is CRITICAL; an ignored warning is reported. */
    @Test
    public void b_focusLossSeverityAndBatteryThresholds() {
        ActivityController<QuizActivity> quiz = openQuiz();
        quiz.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(log().stream().anyMatch(s -> s.contains("Ignored 10 second")));
        quiz.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(lastLog(), lastLog().contains("CRITICAL") && lastLog().contains("for 12 seconds"));
        quiz.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        quiz.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(lastLog(), lastLog().contains("WARNING") && lastLog().contains("for 10 seconds"));

        Application app = RuntimeEnvironment.getApplication();
        int before = log().size();
        for (int level : new int[]{9, 10, 50}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, log().size());
        assertTrue(lastLog(), lastLog().contains("Warning battery level") && lastLog().contains("WARNING"));
    }

    static com.google.gson.JsonObject message(int id, String sender, int questionId, String text) {
        com.google.gson.JsonObject m = new com.google.gson.JsonObject();
        m.addProperty("messageId", id);
        m.addProperty("courseId", 1);
        m.addProperty("quizUuid", "CS101.quiz1");
        m.addProperty("questionId", questionId);
        m.addProperty("sender", sender);
        m.addProperty("messageText", text);
        m.addProperty("sentDateTime", "2024-01-01T04:00:00Z");
        m.addProperty("colorTag", "#FFD580");
        m.addProperty("isDeleted", false);
        return m;
    }

    /** The Chat tab: the instructor's message flags its question; the student reads it there, sends one and deletes one. */
    @Test
    public void c_chatWithTheInstructorFromAQuestion() {
        server.server.chat().add(message(50, "prof1", -1, "Read every question twice"));
        server.server.chat().add(message(51, "prof1", 2, "In 1b zero counts as even"));
        ActivityController<QuizActivity> quiz = openQuiz();
        ((View) HomeJobsTest.viewWithText(quiz.get().findViewById(R.id.bottom_navigation), "Next").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        ((View) HomeJobsTest.viewWithText(quiz.get().findViewById(R.id.bottom_navigation), "Chat").getParent()).performClick();
        System.out.println("DBG chat " + quiz.get().getSupportFragmentManager().getFragments() + Screens.visibleTexts(quiz.get()));
        await("messages", () -> QuizStateMachine.getHighestId() == 51);
        assertTrue(QuizStateMachine.getQuestions().get(1).flag);     // question 2 has an unread message
        assertTrue(Screens.visibleTexts(quiz.get()).contains("Read every question twice"));

        ((RadioButton) quiz.get().findViewById(R.id.question_specific)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertFalse(QuizStateMachine.getQuestions().get(1).flag);
        assertTrue(QuizStateMachine.noExcludedIds());
        java.util.List<String> shown = Screens.visibleTexts(quiz.get());
        assertTrue(shown.toString(), shown.contains("In 1b zero counts as even") && !shown.contains("Read every question twice"));

        ((EditText) quiz.get().findViewById(R.id.edit_chat_message)).setText("  Is 0 even too?  ");
        quiz.get().findViewById(R.id.button_send).performClick();
        await("sent", () -> QuizStateMachine.flaggedMessages.size() == 2 && quiz.get().findViewById(R.id.button_send).isEnabled());
        com.google.gson.JsonObject sent = server.server.chat().get(server.server.chat().size() - 1).getAsJsonObject();
        assertEquals("student1 2 Is 0 even too?", sent.get("sender").getAsString() + " " + sent.get("questionId") + " " + sent.get("messageText").getAsString());

        RecyclerView rv = quiz.get().findViewById(R.id.recycler_chat);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("deleted", () -> QuizStateMachine.flaggedMessages.get(0).isDeleted);
        assertTrue(server.server.chat().get(server.server.chat().size() - 2).getAsJsonObject().get("isDeleted").getAsBoolean());
        assertEquals(3, rv.getAdapter().getItemViewType(0));   // shown struck through
    }
}
