package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUploadListActivity;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizStatusActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/** What becomes of the answers: submit, autosave, image answers, event log, retry (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SubmitJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The manifest's androidx.startup provider initialises WorkManager on a device; Robolectric starts no providers. */
    @Before
    public void initWorkManager() {
        // Likewise Picasso's provider, which hands Picasso its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lorretix.cse.arkenstone.safe_v2.com.squareup.picasso");
        // A device's network is validated; WorkManager's CONNECTED constraint asks for that.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder()
                .setDefaultProcessName(RuntimeEnvironment.getApplication().getPackageName()).build());
    }

    /** Waits (bounded) for background work, running the main looper and its clock meanwhile. */
    static void await(String what, BooleanSupplier done) {
        await(what, done, Duration.ofMillis(200));
    }

    /** As above; step is how far the main looper's clock moves each turn. */
    static void await(String what, BooleanSupplier done, Duration step) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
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
        for (Class<? extends android.app.Service> c : new Class[]{QuizMonitorService.class, QuizCountdownService.class}) {
            Intent bind = new Intent(list, c);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    bind.getComponent(), Robolectric.buildService(c, bind).create().get().onBind(bind));
        }
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, start).setup().get();
        // A device's WebViews finish loading their blank pages; Robolectric's only when told.
        for (WebView w : (Queue<WebView>) ReflectionHelpers.getField(PrefsManager.getLoader(), "idleWebViews"))
            shadowOf(w).getWebViewClient().onPageFinished(w, "http://safe_internal");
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
        while (status.getComponent() == null) status = shadowOf(quiz).getNextStartedActivity();
        assertEquals(QuizStatusActivity.class.getName(), status.getComponent().getClassName());
        QuizStatusActivity shown = Robolectric.buildActivity(QuizStatusActivity.class, status).setup().get();
        System.out.println("Status shows: " + Screens.visibleTexts(shown));
    }

    @Test
    public void refusedSubmitIsKeptAndRetriedFromPendingSubmissions() {
        QuizActivity quiz = openQuiz();
        MockWebServer web = ReflectionHelpers.getField(server.server, "web");
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setResponseCode(503).setBody("{\"detail\":\"Server busy\"}");
            }
        });
        shadowOf(quiz).clickMenuItem(R.id.menu_submit_quiz);
        await("error shown", quiz::isFinishing);
        assertEquals(0, AppPrefs.getInt("quiz_submission_status"));
        assertEquals(1, PrefUtils.getFailedUploads().size());

        web.setDispatcher(server.server);
        CourseListActivity home = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        home.onPendingSubmission();
        FailedUploadListActivity retry = Robolectric.buildActivity(FailedUploadListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        await("retried", () -> server.server.submissions().size() > 1 && !PrefUtils.hasFailedUploads());
        assertTrue(server.server.logFiles().keySet().iterator().next().endsWith("_CS101.quiz1_logs.csv"));
        assertEquals(0, PrefUtils.getFailedUploads().size());
    }

    @Test
    public void eventLogGoesToRoomAndSocketAndStateMachineLogIsUploaded() throws Exception {
        QuizActivity quiz = openQuiz();
        await("socket open", () -> QuizSocketClient.getInstance().isConnected());
        find(quiz.findViewById(R.id.quiz_pager), RadioButton.class).performClick();
        // PostLogWork is unique KEEP work: entries logged while one is pending are not sent.
        try {
        await("socket frame", () -> server.server.socketFrames().getOrDefault("CS101.quiz1", java.util.Collections.emptyList())
                .stream().anyMatch(f -> f.contains("INSERT_LOG") && f.contains("CS101.quiz1")), Duration.ZERO);
        } finally { System.out.println("DBG frames=" + server.server.socketFrames() + " work=" + WorkManager.getInstance(quiz).getWorkInfosByTag("PostLogWork").get()); }
        assertTrue(java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> PhoneLogManager.getPendingEntries()
                .stream().anyMatch(e -> "ONRESCHNG".equals(e.eventType))).get());
        await("state-machine log", () -> !server.server.logWrites().isEmpty());
    }
}
