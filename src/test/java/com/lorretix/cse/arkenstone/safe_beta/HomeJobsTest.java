package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.profile.ProfileDetailsActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The home screen: course list, refresh, logout, registration, profile, chat, reminders, drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Lets posted work run (ButterKnife re-enables clicks by a post that must not be lost between tests). */
    @After
    public void settle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to 30 s: on a cold two-core machine, with two test JVMs, a first request can take many seconds. */
    static void await(String what, BooleanSupplier done) {
        await(what, done, 30000, Duration.ZERO);
    }

    /**
     * Waits (bounded by timeoutMillis) for background work, running the main looper meanwhile; step is how far
     * the main looper's clock moves each turn.
     */
    static void await(String what, BooleanSupplier done, long timeoutMillis, Duration step) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            ShadowLooper.idleMainLooper(step.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible view showing this text (buttons without ids), or null. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps the drawer entry with this title, as NavigationView does. */
    static void tapDrawer(CourseListActivity home, String title) {
        if (!tapIn((MenuBuilder) ((NavigationView) home.findViewById(R.id.nav_view)).getMenu(), title))
            throw new AssertionError("no drawer entry " + title);
    }

    private static boolean tapIn(MenuBuilder menu, String title) {
        for (MenuItemImpl item : menu.getVisibleItems()) {
            if (item.hasSubMenu() && tapIn((MenuBuilder) item.getSubMenu(), title)) return true;
            if (!item.hasSubMenu() && title.contentEquals(item.getTitle())) return menu.performItemAction(item, 0) || true;
        }
        return false;
    }

    static String snackbarText(View anyView) {
        View root = anyView.getRootView();
        TextView t = root.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? "" : t.getText().toString();
    }

    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog if it is showing, else "". */
    static String dialogMessage() {
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Runs the services the app started (the course sync) as the system would. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(QuizZipSyncIntentService.class.getName()))
                Robolectric.buildService(QuizZipSyncIntentService.class, service).create().startCommand(0, 1);
            else
                otherServices.add(service);
        }
    }

    /** Started services other than the sync, for the test to run. */
    static final List<Intent> otherServices = new ArrayList<>();

    /** Logs in on the email-and-passcode screen, opened with this intent (or on its own when null), and waits until it closes. */
    static LoginPinActivity logIn(Intent intent, String email, String passcode) {
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class, intent).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_email_id)).getEditText().setText(email);
        ((TextInputLayout) login.findViewById(R.id.til_code)).getEditText().setText(passcode);
        login.findViewById(R.id.login_btn).performClick();
        await("login", login::isFinishing);
        return login;
    }

    /** Starts the launcher and logs in through the login screen it opens, which hands its result back. */
    static ActivityController<CourseListActivity> launchAndLogIn(String email, String passcode) {
        return logInFrom(Robolectric.buildActivity(CourseListActivity.class).setup(), email, passcode);
    }

    /** Logs in through the login screen that this started screen opened, and hands the result back to it. */
    static <A extends Activity> ActivityController<A> logInFrom(ActivityController<A> home, String email, String passcode) {
        ShadowActivity.IntentForResult next = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(LoginPinActivity.class.getName(), next.intent.getComponent().getClassName());
        home.pause().stop();
        LoginPinActivity login = logIn(next.intent, email, passcode);
        shadowOf(home.get()).receiveResult(next.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        home.restart().start().resume();
        return home;
    }

    /** Opens the older dashboard. Its first start sets server_url to the built-in server; the test's is set back. */
    static EntryActivity openEntry(Intent intent) {
        String url = PrefUtils.getString2("server_url", null);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        ServerRule.pointApp(url);
        return entry;
    }

    /** Starts the launcher and logs student1 in through the login screen it opens. */
    static ActivityController<CourseListActivity> startAndLogIn() {
        return startAndLogIn(2);
    }

    static ActivityController<CourseListActivity> startAndLogIn(int courses) {
        ActivityController<CourseListActivity> home = launchAndLogIn("student1@example.com", "4821lo");
        runStartedServices();
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        await("course list", () -> list.getAdapter().getItemCount() == courses);
        return home;
    }

    /** A mark of student1's in this course that the server verified this long ago. */
    static void verifiedMark(quizserver.QuizServer server, String course, long agoMillis) {
        String[] at = new SimpleDateFormat("dd-MM-yyyy,HH:mm:ss").format(new Date(System.currentTimeMillis() - agoMillis)).split(",");
        JsonObject mark = new JsonObject();
        mark.addProperty("user", "student1");
        mark.addProperty("course", course);
        mark.addProperty("date", at[0]);
        mark.addProperty("time", at[1]);
        mark.addProperty("state", "VERIFIED");
        server.attendance().add(mark);
    }

    @Test
    public void launcherLogsInAndListsCoursesWithStatus() {
        verifiedMark(server.server, "PH102", 60000);   // a minute ago, between two PH102 classes

        ActivityController<CourseListActivity> home = startAndLogIn();
        await("status", () -> Screens.visibleTexts(home.get()).contains("VERIFIED"));
        List<String> texts = Screens.visibleTexts(home.get());
        System.out.println("Home shows: " + texts);
        assertTrue(texts.containsAll(Arrays.asList("CS101", "Introduction to Programming", "Prof One", "Mark Attendance", "PH102", "Physics")));
    }

    /** The older dashboard is a launcher entry of its own; its first start sets the built-in server. */
    @Test
    public void olderDashboardEntryLogsInAndComesBack() {
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        assertEquals("http://127.0.0.1:8080/", PrefUtils.getString2("server_url", null));
        ServerRule.pointApp(server.server.url());
        logInFrom(entry, "student1@example.com", "4821lo");
        assertEquals("student1", ((TextView) entry.get().findViewById(R.id.tv_logged_in_user)).getText().toString());
    }

    @Test
    public void refreshReloadsCoursesAndLogoutReturnsToLogin() {
        ActivityController<CourseListActivity> home = startAndLogIn();
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        await("topics", () -> PrefUtils.getStringSet2("topic_list", new HashSet<String>()).size() == 4);

        // The server drops PH102 for this student; the refresh button syncs the list again.
        server.server.user("student1").getAsJsonArray("courses").remove(new JsonPrimitive("PH102"));
        home.get().findViewById(R.id.ib_refresh_button).performClick();
        runStartedServices();
        await("refreshed list", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singleton("CS101"), PrefUtils.getCourseList());

        tapDrawer(home.get(), "Logout");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(home.get()).getNextStartedActivity(); // the login screen the launcher opened first
        assertEquals(LoginPinActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(PrefsManager.getStoredToken());
        assertNull(PrefUtils.getCourseList());
        assertEquals("", PrefsManager.getRollNumber());
        assertTrue(PrefUtils.getStringSet2("topic_list", new HashSet<String>()).isEmpty());
    }

    @Test
    public void profileEditEnrolAndChangeRequests() {
        ActivityController<CourseListActivity> home = startAndLogIn();
        server.server.user("student1").getAsJsonArray("courses").remove(new JsonPrimitive("PH102"));
        home.get().findViewById(R.id.ib_add_course_button).performClick();
        ShadowActivity.IntentForResult open = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(7898, open.requestCode);
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, open.intent).setup().get();
        TextInputLayout name = profile.findViewById(R.id.til_name);
        await("profile", () -> name.getEditText().getText().toString().equals("Student One")
                && ((TextInputLayout) profile.findViewById(R.id.til_roll_no)).getEditText().getText().toString().equals("ROLL001"));

        name.getEditText().setText("Student Uno");
        profile.findViewById(R.id.btn_profile_update).performClick();
        await("update", () -> snackbarText(name).equals("Profile updated"));
        assertEquals("Student Uno", server.server.user("student1").get("name").getAsString());
        assertEquals("Student Uno", PrefsManager.getSessionKey());

        TextInputLayout code = profile.findViewById(R.id.til_registration_code);
        code.getEditText().setText("nocode1lo");
        profile.findViewById(R.id.btn_reg_for_course).performClick();
        await("wrong code", () -> snackbarText(name).contains("Invalid course registration code"));
        code.getEditText().setText("ph102reglo");
        profile.findViewById(R.id.btn_reg_for_course).performClick();
        await("enrolled", () -> snackbarText(name).startsWith("Registered for PH102"));
        assertTrue(server.server.user("student1").getAsJsonArray("courses").contains(new JsonPrimitive("PH102")));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        // Tapping the pencil at the end of the e-mail field asks the admin for a change.
        View email = profile.findViewById(R.id.til_email_id_edit);
        email.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, email.getRight(), 1, 0));
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.std_req_new_email)).setText("new1@example.com");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("request", () -> server.server.records("student_request").size() == 1);
        assertEquals("new1@example.com", server.server.records("student_request").get(0).get("new_email_id").getAsString());
        await("request reply", () -> snackbarText(name).equals("Your request has been sent to the instructor"));
    }

    @Test
    public void courseChatLoadsAndSends() {
        ActivityController<CourseListActivity> home = startAndLogIn();
        RecyclerView list = home.get().findViewById(R.id.rv_course_list);
        int cs101 = PrefUtils.getCourseItemsDetail().get(0).getCode().equals("CS101") ? 0 : 1;
        list.findViewHolderForAdapterPosition(cs101).itemView.findViewById(R.id.btn_more_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mi_view_course_chat));
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CI_Activity.class.getName(), open.getComponent().getClassName());

        CI_Activity chat = Robolectric.buildActivity(CI_Activity.class, open).setup().get();
        await("messages", () -> Screens.visibleTexts(chat).contains("Welcome to CS101"));
        ((EditText) chat.findViewById(R.id.enter_chat_message)).setText("When is the quiz?");
        chat.findViewById(R.id.button_send).performClick();
        await("sent", () -> server.server.chat().size() == 2);
        JsonObject sent = server.server.chat().get(1).getAsJsonObject();
        assertEquals("student1", sent.get("sender").getAsString());
        assertEquals("prof1", sent.get("receiver").getAsString());
        await("shown", () -> Screens.visibleTexts(chat).contains("When is the quiz?"));
    }
}
