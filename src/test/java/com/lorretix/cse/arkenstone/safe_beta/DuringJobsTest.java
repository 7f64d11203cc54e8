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
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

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
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What runs beside a quiz: the monitor, the local VPN, the question chat, image passcode, legacy navigation. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuringJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    static ServiceController<QuizMonitorService> monitor;

    static void await(String what, BooleanSupplier done) {
        HomeJobsTest.await(what, done, 15000, Duration.ofMillis(200));
    }

    /** From the launcher: log in, tap CS101's card, start its downloaded quiz with its password; the quiz screen opens. */
    static ActivityController<QuizActivity> openQuiz() {
        return openQuiz(() -> { });
    }

    /** As above; beforeQuizScreen runs once the quiz is unzipped, before its screen opens. */
    static ActivityController<QuizActivity> openQuiz(Runnable beforeQuizScreen) {
        CourseListActivity home = OfflineJobsTest.logIn("student1@example.com", "4821lo", true);
        OfflineQuizListActivity list = OfflineJobsTest.openCourse(home, 0);
        OfflineJobsTest.row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        OfflineJobsTest.start(list, "QUIZAB");
        Intent start = shadowOf(list).getNextStartedActivity();
        beforeQuizScreen.run();
        // As the system: binding the quiz's services hands over their messengers.
        Application app = RuntimeEnvironment.getApplication();
        monitor = Robolectric.buildService(QuizMonitorService.class);
        Intent bind = new Intent(app, QuizMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), monitor.get().onBind(bind));
        Intent bind2 = new Intent(app, QuizCountdownService.class);
        QuizCountdownService countdown = Robolectric.buildService(QuizCountdownService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind2, bind2.getComponent(), countdown.onBind(bind2));
        ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, start).setup();
        monitor.create().startCommand(0, 1);    // the start the quiz screen asked for
        QuizTakeJobsTest.finishBlankPages();
        try {
            await("questions", () -> quiz.get().findViewById(R.id.quiz_ui).isShown());
        } catch (AssertionError e) {
            throw new AssertionError(Screens.visibleTexts(quiz.get()).toString(), e);
        }
        for (Intent i : shadowOf(app).getAllStartedServices())  // the countdown the quiz asked for
            if (QuizCountdownService.class.getName().equals(i.getComponent().getClassName()))
                countdown.onStartCommand(i, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return quiz;
    }

    static ArrayList<String> log() {
        return PrefUtils.getStringList(QuizState.getLogFileName(), new ArrayList<>());
    }

    /** The latest log line about this; other lines (server replies) may come in at any time. */
    static String lastLog(String about) {
        List<String> l = log().stream().filter(s -> s.contains(about)).collect(Collectors.toList());
        return l.isEmpty() ? "" : l.get(l.size() - 1);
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
        assertTrue(lastLog("battery"), lastLog("battery").contains("Extremely low battery") && lastLog("battery").contains("CRITICAL"));
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        ShadowLooper.idleMainLooper();
        assertTrue(lastLog("hotspot"), lastLog("hotspot").contains("Mobile hotspot turned on") && lastLog("hotspot").contains("WARNING"));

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
        assertTrue(lastLog("QMS").contains("QMS stopped"));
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
        assertTrue(lastLog("OOF"), lastLog("OOF").contains("CRITICAL") && lastLog("OOF").contains("for 12 seconds"));
        quiz.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        quiz.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(lastLog("OOF"), lastLog("OOF").contains("WARNING") && lastLog("OOF").contains("for 10 seconds"));

        Application app = RuntimeEnvironment.getApplication();
        long before = log().stream().filter(s -> s.contains("battery")).count();
        for (int level : new int[]{9, 10, 50}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, log().stream().filter(s -> s.contains("battery")).count());
        assertTrue(lastLog("battery"), lastLog("battery").contains("Warning battery level") && lastLog("battery").contains("WARNING"));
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

    /** The Chat tab, then a question's Chat button: the instructor's message flags its question; read there, send one, delete one. */
    @Test
    public void b2_eachFocusLossIsLoggedWhenSecurityIsOff() {
        ActivityController<QuizActivity> quiz = openQuiz();
        ReflectionHelpers.setField(QuizState.getOfflineQuiz(), "securityEnabled", false);
        for (int seconds : new int[]{3, 4}) {
            quiz.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            quiz.resume();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(lastLog("OOF"), lastLog("OOF").contains("for 4 seconds"));
    }

    @Test
    public void c_chatWithTheInstructorFromAQuestion() {
        server.server.chat().add(message(50, "prof1", -1, "Read every question twice"));
        server.server.chat().add(message(51, "prof1", 4, "In 2b use integers only"));
        ActivityController<QuizActivity> quiz = openQuiz();
        ((View) HomeJobsTest.viewWithText(quiz.get().findViewById(R.id.bottom_navigation), "Chat").getParent()).performClick();
        await("messages", () -> QuizStateMachine.getHighestId() == 51);
        assertTrue(QuizStateMachine.getQuestions().get(3).flag);     // question 2b has an unread message
        assertTrue(Screens.visibleTexts(quiz.get()).contains("Read every question twice"));
        quiz.get().findViewById(R.id.button_back).performClick();
        ShadowLooper.idleMainLooper();

        for (int i = 0; i < 3; i++) {
            ((View) HomeJobsTest.viewWithText(quiz.get().findViewById(R.id.bottom_navigation), "Next").getParent()).performClick();
            ShadowLooper.idleMainLooper();
        }
        HomeJobsTest.viewWithText(quiz.get().findViewById(R.id.quiz_pager), "Chat").performClick();   // on question 2b's page
        ShadowLooper.idleMainLooper();
        ((RadioButton) quiz.get().findViewById(R.id.question_specific)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertFalse(QuizStateMachine.getQuestions().get(3).flag);
        assertTrue(QuizStateMachine.noExcludedIds());
        java.util.List<String> shown = Screens.visibleTexts(quiz.get());
        assertTrue(shown.toString(), shown.contains("In 2b use integers only") && !shown.contains("Read every question twice"));

        ((EditText) quiz.get().findViewById(R.id.edit_chat_message)).setText("  Is 0 even too?  ");
        quiz.get().findViewById(R.id.button_send).performClick();
        await("sent", () -> QuizStateMachine.flaggedMessages.size() == 2 && quiz.get().findViewById(R.id.button_send).isEnabled());
        com.google.gson.JsonObject sent = server.server.chat().get(server.server.chat().size() - 1).getAsJsonObject();
        assertEquals("student1 4 Is 0 even too?", sent.get("sender").getAsString() + " " + sent.get("questionId") + " " + sent.get("messageText").getAsString());

        RecyclerView rv = quiz.get().findViewById(R.id.recycler_chat);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("deleted", () -> QuizStateMachine.flaggedMessages.get(0).isDeleted);
        assertTrue(server.server.chat().get(server.server.chat().size() - 2).getAsJsonObject().get("isDeleted").getAsBoolean());
        assertEquals(3, rv.getAdapter().getItemViewType(0));   // shown struck through
    }

    /** Logs in and opens CS101's quiz list, the screen that asks for the local VPN. */
    static ActivityController<com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity> openQuizList() {
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        // The system has not yet let this app run a VPN: asking brings up its consent screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        return Robolectric.buildActivity(com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity.class,
                new Intent().putExtra("extra_course_id_for_quiz_list", "CS101")).setup();
    }

    /** The VPN consent request among what the screen asked for (runtime permissions are asked too). */
    static org.robolectric.shadows.ShadowActivity.IntentForResult vpnRequest(android.app.Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("VPN consent asked for", next);
        } while (next.requestCode != 15);
        return next;
    }

    /** The VPN layer of a device: Robolectric's Builder parses addresses with an Android-only method and has no tun interface. */
    @org.robolectric.annotation.Implements(android.net.VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @org.robolectric.annotation.RealObject
        android.net.VpnService.Builder builder;

        @org.robolectric.annotation.Implementation
        protected android.net.VpnService.Builder addAddress(String address, int prefixLength) throws java.net.UnknownHostException {
            return builder.addAddress(java.net.InetAddress.getByName(address), prefixLength);
        }

        /** As the system's VPN layer: hands back a descriptor standing for the tun interface. */
        @org.robolectric.annotation.Implementation
        protected android.os.ParcelFileDescriptor establish() throws java.io.IOException {
            return android.os.ParcelFileDescriptor.open(java.io.File.createTempFile("tun", null),
                    android.os.ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
    public void d_vpnIsAskedForStartedAndReportedRunning() {
        ActivityController<com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity> list = openQuizList();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = vpnRequest(list.get());
        assertEquals(15, ask.requestCode);
        assertEquals("com.android.vpndialogs.ConfirmDialog", ask.intent.getAction());
        // The student allows it; the quiz list comes back and starts the VPN a second later.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        list.pause();
        shadowOf(list.get()).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        list.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (vpn != null && !com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService.class.getName().equals(vpn.getComponent().getClassName()))
            vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("VPN started", vpn);
        assertFalse(com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService.isRunning());
        Robolectric.buildService(com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService.class, vpn).create().startCommand(0, 1);
        assertTrue(com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService.isRunning());
    }

    @Test
    public void e_refusedVpnTakesTheDenialPath() {
        ActivityController<com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity> list = openQuizList();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = vpnRequest(list.get());
        list.pause();
        shadowOf(list.get()).receiveResult(ask.intent, android.app.Activity.RESULT_CANCELED, null);
        list.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("VPN permission is needed during the quiz", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            assertFalse(i.getComponent().getClassName().endsWith("LocalVPNService"));
    }

    /** The image passcode: the launcher's passcode button opens it; each image adds its own letter, shown masked. */
    @Test
    public void f_imagePasscode() {
        com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity entry = HomeJobsTest.openEntry(null);
        entry.findViewById(R.id.bt_passcode).performClick();
        Intent open = shadowOf(entry).getNextStartedActivity();
        com.lorretix.cse.arkenstone.safe_beta.quiz.ImagePasscodeActivity pass =
                Robolectric.buildActivity(com.lorretix.cse.arkenstone.safe_beta.quiz.ImagePasscodeActivity.class, open).setup().get();
        StringBuilder expected = new StringBuilder();
        for (int i : new int[]{3, 0, 15}) {
            View b = pass.findViewById(pass.getResources().getIdentifier("bt_pass" + i, "id", pass.getPackageName()));
            int image = (Integer) b.getTag();
            expected.append((char) ('a' + Integer.parseInt(pass.getResources().getResourceEntryName(image).substring(4)) - 1));
            b.performClick();
        }
        EditText field = pass.findViewById(R.id.et_passcode);
        assertEquals("000", field.getText().toString());
        assertEquals(expected.toString(), ReflectionHelpers.getField(pass, "passcodeBuilder").toString());
        pass.onDelete(field);
        assertEquals("00", field.getText().toString());
        assertEquals(expected.substring(0, 2), ReflectionHelpers.getField(pass, "passcodeBuilder").toString());
    }

    /** ChatAdapter's view types and QuizStateMachine's filing of messages per question. */
    @Test
    public void g_chatViewTypesAndBookkeeping() {
        java.util.ArrayList<com.lorretix.cse.arkenstone.safe_beta.quiz.ChatMessage> list = new java.util.ArrayList<>();
        int[][] cases = {{-1000, 1, 1, 0}, {1, 1, 1, 1}, {2, 1, 0, 2}, {3, 0, 1, 3}, {4, 0, 0, 4}};
        for (int[] c : cases) {
            com.lorretix.cse.arkenstone.safe_beta.quiz.ChatMessage m = new com.lorretix.cse.arkenstone.safe_beta.quiz.ChatMessage();
            m.messageId = c[0];
            m.isOutgoing = c[1] == 1;
            m.isDeleted = c[2] == 1;
            list.add(m);
        }
        ChatAdapter adapter = new ChatAdapter(null, null, list, null);
        for (int i = 0; i < cases.length; i++) assertEquals(cases[i][3], adapter.getItemViewType(i));

        QuizStateMachine.resetInitialization();
        QuizStateMachine.setQuestionIds(new java.util.ArrayList<>(java.util.Arrays.asList(7, 9)));
        QuizStateMachine.addMessage(9, list.get(4));       // general thread shown: filed, not shown
        QuizStateMachine.addMessage(-1, list.get(2));      // shown at once
        assertEquals(java.util.Collections.singletonList(list.get(2)), QuizStateMachine.flaggedMessages);
        assertEquals(java.util.Collections.singletonList(list.get(4)), QuizStateMachine.getSectionMessages(1));
        QuizStateMachine.getSectionMessages(1).add(list.get(3));   // a copy
        assertEquals(1, QuizStateMachine.getSectionMessages(1).size());
        QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(1);
        list.get(4).isDeleted = false;
        QuizStateMachine.markMessageRead(0, 4);
        assertTrue(QuizStateMachine.getSectionMessages(1).get(0).isDeleted);
    }

    /** The legacy navigation screen lists the quiz's questions and returns the tapped one; in the starting sequence, question 1. */
    @Test
    public void h_legacyNavigationReturnsTheChosenQuestion() {
        openQuiz();
        ActivityController<com.lorretix.cse.arkenstone.safe_beta.quiz.QuizNavigation> nav =
                Robolectric.buildActivity(com.lorretix.cse.arkenstone.safe_beta.quiz.QuizNavigation.class).setup();
        assertEquals(QuizMonitorService.class.getName(), shadowOf(nav.get()).getNextStartedService().getComponent().getClassName());
        RecyclerView rv = nav.get().findViewById(R.id.nav_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        assertEquals(8, rv.getAdapter().getItemCount());
        java.util.List<String> shown = Screens.visibleTexts(nav.get());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Q. 1a", "2.0 Marks", "2 + 2 = ?", "Q. 2b")));
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(nav.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_FIRST_USER, shadowOf(nav.get()).getResultCode());
        assertEquals(3, shadowOf(nav.get()).getResultIntent().getIntExtra("QuestionNumber", -1));

        com.lorretix.cse.arkenstone.safe_beta.quiz.QuizNavigation first = Robolectric.buildActivity(com.lorretix.cse.arkenstone.safe_beta.quiz.QuizNavigation.class,
                new Intent().putExtra(com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants.keyStartingSequence, true)).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(1, shadowOf(first).getResultIntent().getIntExtra("QuestionNumber", -1));
    }

    /** With the server stopped, a downloaded quiz opens from its own files, is answered and moved through, and its
     *  submission is kept for retry. */
    @Test
    public void i_downloadedQuizOpensAndIsAnsweredWithServerStopped() {
        QuizActivity quiz = openQuiz(() -> {
            try {
                server.server.stop();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }).get();
        QuizTakeJobsTest.views(QuizTakeJobsTest.page(quiz, 0), android.widget.RadioButton.class).get(1).performClick();
        QuizTakeJobsTest.views(QuizTakeJobsTest.page(quiz, 1), android.widget.CheckBox.class).get(1).setChecked(true);
        shadowOf(quiz).clickMenuItem(R.id.menu_submit_quiz);
        await("kept for retry", PrefUtils::hasFailedUploads);
        assertEquals("CS101.quiz1", PrefUtils.getFailedUploads().get(0).getQuizUuid());
    }
}
