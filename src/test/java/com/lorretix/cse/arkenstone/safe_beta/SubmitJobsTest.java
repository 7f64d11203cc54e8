package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUploadListActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.google.gson.Gson;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizStatusActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import androidx.work.WorkManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What becomes of the answers: submit, autosave, image answers, event log, retry. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmitJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void validatedNetwork() {
        // A device's network is validated; WorkManager's CONNECTED constraint asks for that.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Work left in its store by an earlier test would hold the unique (KEEP) names.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork();
    }

    /** Waits (bounded) for background work, running the main looper and its clock meanwhile. */
    static void await(String what, BooleanSupplier done) {
        await(what, done, Duration.ofMillis(200));
    }

    /** As above; step is how far the main looper's clock moves each turn. */
    static void await(String what, BooleanSupplier done, Duration step) {
        HomeJobsTest.await(what, done, 15000, step);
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
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");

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
        // A device with a back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, start).setup().get();
        // A device's WebViews finish loading their blank pages; Robolectric's only when told.
        QuizTakeJobsTest.finishBlankPages();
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
        assertEquals("student1", s.get("user").getAsString());
        assertEquals("0", s.getAsJsonArray("quizData").get(0).getAsJsonObject().get("response").getAsString());
        assertTrue(s.has("submissionTime") && s.has("seconds_since_mark") && s.getAsJsonArray("quizLog").toString().contains("ONRESCHNG"));
        // The Room log, exported as CSV, is uploaded before the answers.
        assertTrue(new String(server.server.logFiles().values().iterator().next()).contains("ONRESCHNG"));
        await("submitted state", quiz::isFinishing);
        assertEquals(1, AppPrefs.getInt("quiz_submission_status"));
        QuizStatusActivity shown = Robolectric.buildActivity(QuizStatusActivity.class).setup().get();
        assertTrue(Screens.visibleTexts(shown).contains("Submitted"));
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
        // A failure before the answers are posted keeps its own message (here the log upload).
        assertEquals("Not able to send quiz logs", AppPrefs.getString("server_submission_message"));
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

    /** Named to run first (the app keeps its socket and log state in statics across tests). */
    @Test
    public void aEventLogGoesOverSocketAndStateMachineLogIsUploaded() {
        QuizActivity quiz = openQuiz();
        await("socket open", () -> QuizSocketClient.getInstance().isConnected());
        find(quiz.findViewById(R.id.quiz_pager), RadioButton.class).performClick();
        // PostLogWork is unique APPEND work: entries logged while one is pending are sent after it.
        await("socket frame", () -> server.server.socketFrames().getOrDefault("CS101.quiz1", java.util.Collections.emptyList())
                .stream().anyMatch(f -> f.contains("INSERT_LOG") && f.contains("CS101.quiz1")), Duration.ZERO);
        await("state-machine log", () -> !server.server.logWrites().isEmpty());
    }

    @Test
    public void autosavesAnswersWhileQuizRuns() {
        QuizActivity quiz = QuizTakeJobsTest.openQuiz1();   // the online path, from the older dashboard
        await("question", () -> find(quiz.findViewById(R.id.quiz_pager), RadioButton.class) != null);
        find(quiz.findViewById(R.id.quiz_pager), RadioButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        await("partial submission", () -> server.server.partial("student1", "CS101.quiz1") != null, Duration.ZERO);
        assertEquals("0", server.server.partial("student1", "CS101.quiz1").getAsJsonArray("quizData").get(0)
                .getAsJsonObject().get("response").getAsString());
    }

    @Test
    public void imageAnswerIsTakenRotatedUploadedAndCountedInSubmit() throws Exception {
        QuizActivity quiz = openQuiz();
        quiz.controller.setCurrentPage(QuizState.getQuizSession().pageCount - 1);
        ArrayList<View> thumbs = new ArrayList<>();
        await("image question", () -> {
            quiz.findViewById(R.id.quiz_pager).findViewsWithText(thumbs, "Thumbnail of Original image", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !thumbs.isEmpty();
        });
        thumbs.get(0).performClick();
        quiz.findViewById(R.id.button_capture_image).performClick();
        // The camera here gives no picture: hand the app one the way cameraview does.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureResult.Stub stub = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        stub.data = jpeg.toByteArray();
        stub.size = new Size(40, 30);
        stub.format = PictureFormat.JPEG;
        PictureResult picture = ReflectionHelpers.callConstructor(PictureResult.class, ReflectionHelpers.ClassParameter.from(PictureResult.Stub.class, stub));
        for (CameraListener l : (List<CameraListener>) ReflectionHelpers.getField(quiz.findViewById(R.id.camera_preview), "mListeners"))
            l.onPictureTaken(picture);
        ShadowLooper.idleMainLooper();
        AHBottomNavigation editor = quiz.findViewById(R.id.bottom_image_editor);
        for (String tab : new String[]{"Rotate", "Done"}) {
            ArrayList<View> found = new ArrayList<>();
            editor.findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
            View item = found.get(0);
            while (!item.hasOnClickListeners()) item = (View) item.getParent();
            item.performClick();
            ShadowLooper.idleMainLooper();
        }
        await("image uploaded", () -> !server.server.images().isEmpty(), Duration.ZERO);
        String name = server.server.images().keySet().iterator().next();
        assertTrue(name.startsWith("CS101.quiz1_student1_8"));

        shadowOf(quiz).clickMenuItem(R.id.menu_submit_quiz);
        await("submission", () -> server.server.submissions().size() > 1);
        assertEquals(name, server.server.submissions().get(1).getAsJsonObject().getAsJsonArray("quizData").get(7)
                .getAsJsonObject().get("response").getAsString());
    }

    /** The rules the upload rests on: the reply's success test, the uuid bookkeeping of sent log rows, the log's time zone. */
    @Test
    public void replyDetailUuidListAndLogTimestampRules() {
        FailedUpload upload = new Gson().fromJson("{}", FailedUpload.class);
        assertEquals("Responses saved", upload.parseErrorMessage("{\"detail\":\"Responses saved\"}"));
        assertEquals("Not connected to internet", upload.parseErrorMessage(null));
        assertTrue(upload.parseErrorMessage("{\"status\":1}").startsWith("Unknown Error"));
        upload.setUuidList(new ArrayList<>(java.util.Arrays.asList("u-1", "u-2")));
        assertEquals(java.util.Arrays.asList("u-1", "u-2"), upload.getUuidList());
        assertTrue(QuizLogger.LogEntry.currentTimestamp().endsWith("+0530"));
    }
}
