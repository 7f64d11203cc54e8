package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorretix.cse.arkenstone.safe_beta.clicker.CourseSelectionActivity;
import com.lorretix.cse.arkenstone.safe_beta.clicker.QuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.webkit.WebView;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Taking a quiz online: open it, answer, move, attachments, countdown, calculator. */
@RunWith(RobolectricTestRunner.class)
public class QuizTakeJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    static QuizCountdownService countdown;

    /** As the system: the quiz screen's two services exist, so binding them hands over their messengers. */
    static void provideServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        QuizMonitorService monitor = Robolectric.buildService(QuizMonitorService.class).create().get();
        countdown = Robolectric.buildService(QuizCountdownService.class).create().get();
        for (android.app.Service s : new android.app.Service[]{monitor, countdown}) {
            Intent i = new Intent(app, s.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
        }
    }

    /** As the system: delivers the countdown service's start intent (sent by QuizController). */
    static void startCountdownService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] start = new Intent[1];
        await("countdown start", () -> {       // other services started on the way are passed over
            start[0] = shadowOf(app).getNextStartedService();
            return start[0] != null && QuizCountdownService.class.getName().equals(start[0].getComponent().getClassName());
        });
        countdown.onStartCommand(start[0], 0, 1);
    }

    /** The "countdown" values the countdown service broadcasts (a long; the int -1 for no end). */
    static java.util.List<Long> countdownTicks() {
        java.util.List<Long> ticks = new java.util.ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                ticks.add(((Number) i.getExtras().get("countdown")).longValue());
            }
        }, new android.content.IntentFilter("com.lorretix.cse.arkenstone.quiz_countdown_br"));
        return ticks;
    }

    /** Waits (bounded) for background work, running the main looper meanwhile. */
    static void await(String what, BooleanSupplier done) {
        HomeJobsTest.await(what, done, 10000, java.time.Duration.ofMillis(100));  // clock moves on too
    }

    /** The older dashboard's online quiz button: course selection. */
    static CourseSelectionActivity courseSelection() {
        com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity entry = HomeJobsTest.openEntry(null);
        entry.findViewById(R.id.tv_give_online_quiz).performClick();
        return next(entry, CourseSelectionActivity.class);
    }

    /** Runs what an activity started last (a service intent is handed to the system). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {    // system screens asked for on the way (permissions, VPN) are passed over
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started from " + from, intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void clickDialogButton(int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Course selection, course sync, the course's quiz list, START, auth GET and POST: the quiz screen. */
    static QuizActivity openFromCourseList(String course) {
        QuizListActivity list = startFromList(course);
        await("auth", list::isFinishing);
        provideServices();
        return next(list, QuizActivity.class);
    }

    /** As far as START on the first quiz of the course's list. */
    static QuizListActivity startFromList(String course) {
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        CourseSelectionActivity courses = courseSelection();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);   // "sync courses?"
        assertEquals(1, OfflineJobsTest.runStartedSync());
        // The sync also fetched each quiz's zip; a quiz opened on this path still runs online.
        assertTrue(new com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem("CS101.quiz1").isDownloaded());
        android.widget.Spinner spinner = courses.findViewById(R.id.course_list);
        await("course list", () -> {
            for (int i = 0; i < spinner.getAdapter().getCount(); i++)
                if (course.equals(spinner.getAdapter().getItem(i))) {
                    spinner.setSelection(i);
                    return true;
                }
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            return false;
        });
        shadowOf((android.location.LocationManager) courses.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        courses.findViewById(R.id.submit_course_id).performClick();
        QuizListActivity list = next(courses, QuizListActivity.class);
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.rv_quizlist);
        await("quiz list", () -> rv.getAdapter().getItemCount() > 0);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(0).performClick();                                       // CS101.quiz1
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);   // "START"
        return list;
    }

    /** Robolectric's WebView loads no page: as its engine, finish the 50 blank pages of the quiz's WebView cache. */
    @SuppressWarnings("unchecked")
    static void finishBlankPages() {
        try {
            java.lang.reflect.Field idle = WebViewCache.class.getDeclaredField("idleWebViews");
            idle.setAccessible(true);
            for (WebView w : (java.util.Queue<WebView>) idle.get(PrefsManager.getLoader()))
                shadowOf(w).getWebViewClient().onPageFinished(w, "http://safe_internal");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the loading screen has given way to the questions. */
    static void awaitQuizUi(QuizActivity quiz) {
        finishBlankPages();
        startCountdownService();
        try {
            await("quiz ui", () -> quiz.findViewById(R.id.quiz_ui).isShown());
        } catch (AssertionError e) {
            throw new AssertionError(Screens.visibleTexts(quiz).toString(), e);
        }
    }

    /** All views of a type under root, in layout order. */
    static <V extends View> java.util.List<V> views(View root, Class<V> type) {
        java.util.List<V> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The question page now shown (the pager moves on the UI thread). */
    static View page(QuizActivity quiz, int index) {
        quiz.controller.setCurrentPage(index);
        ShadowLooper.idleMainLooper();
        assertEquals(index, quiz.controller.getCurrentPage());
        return QuizState.getQuizSession().getItem(index).getView();
    }

    static Question question(int index) {
        return QuizState.getQuestionModules().get(index / 2).questions.get(index % 2);
    }

    /** A tap on the bottom bar item with this title. */
    static void tapBar(QuizActivity quiz, String title) {
        for (android.widget.TextView t : views(quiz.findViewById(R.id.bottom_navigation), android.widget.TextView.class))
            if (title.contentEquals(t.getText())) ((View) t.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    static QuizActivity openQuiz1() {
        QuizActivity quiz = openFromCourseList("CS101");
        awaitQuizUi(quiz);
        return quiz;
    }

    @Test
    public void opensQuizFromCourseList() {
        QuizActivity quiz = openFromCourseList("CS101");
        assertEquals("CS101.quiz1", QuizState.getQuizId());
        awaitQuizUi(quiz);
        com.google.android.material.tabs.TabLayout tabs = quiz.findViewById(R.id.quiz_tab_layout);
        assertEquals(8, tabs.getTabCount());
        assertEquals("1 of 8", tabs.getTabAt(0).getText());
    }

    @Test
    public void answersEveryTypeAndKeepsThem() {
        // Without a camera picture under Robolectric, the image answer is made by the app's own
        // "Create Image" control (shown with the persistent_mode setting).
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("persistent_mode", true).commit();
        QuizActivity quiz = openQuiz1();
        views(page(quiz, 0), android.widget.RadioButton.class).get(1).performClick();      // single: "4"
        java.util.List<android.widget.CheckBox> boxes = views(page(quiz, 1), android.widget.CheckBox.class);
        boxes.get(1).setChecked(true);                                                     // multiple: "2", "4"
        boxes.get(3).setChecked(true);
        views(page(quiz, 2), EditText.class).get(0).setText("3.14");                       // decimal
        views(page(quiz, 3), EditText.class).get(0).setText("42");                         // integer
        views(page(quiz, 4), EditText.class).get(0).setText("Paris");                      // text
        java.util.List<EditText> blanks = views(page(quiz, 5), EditText.class);            // two blanks
        blanks.get(0).setText("statically");
        blanks.get(1).setText("byte");
        java.util.List<android.widget.Spinner> spinners = views(page(quiz, 6), android.widget.Spinner.class);
        spinners.get(0).setSelection(2);                                                   // France - Paris
        spinners.get(1).setSelection(1);                                                   // Japan - Tokyo
        ShadowLooper.idleMainLooper();
        View image = page(quiz, 7);
        views(image, EditText.class).get(0).setText("64");
        views(image, EditText.class).get(1).setText("48");
        for (android.widget.Button b : views(image, android.widget.Button.class))
            if ("Create Image".contentEquals(b.getText())) b.performClick();
        String picture = question(7).getResponse();
        assertTrue(picture, picture.matches("CS101\\.quiz1_student1_8\\d+\\.jpg"));
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), picture).length() > 0);

        String[] expected = {"1", " 1 3", "3.14", "42", "Paris", "{\"0\":\"statically\",\"1\":\"byte\"}", "{\"0\":\"2\",\"1\":\"1\"}"};
        java.util.HashMap<Integer, com.lorretix.cse.arkenstone.safe_beta.model.QuizItem> cache =
                com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils.getCacheMap(QuizState.getQuizKey());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], question(i).getResponse());
            assertEquals(expected[i], cache.get(question(i).getId()).getTitle());
        }
        // Coming back rebuilds the pages from the kept answers.
        assertTrue(views(page(quiz, 0), android.widget.RadioButton.class).get(1).isChecked());
        assertTrue(views(page(quiz, 1), android.widget.CheckBox.class).get(3).isChecked());
        assertEquals("3.14", views(page(quiz, 2), EditText.class).get(0).getText().toString());
        assertEquals("42", views(page(quiz, 3), EditText.class).get(0).getText().toString());
        assertEquals("Paris", views(page(quiz, 4), EditText.class).get(0).getText().toString());
        assertEquals("byte", views(page(quiz, 5), EditText.class).get(1).getText().toString());
        assertEquals(2, views(page(quiz, 6), android.widget.Spinner.class).get(0).getSelectedItemPosition());
        int shown = 0;
        for (androidx.recyclerview.widget.RecyclerView rv : views(page(quiz, 7), androidx.recyclerview.widget.RecyclerView.class))
            shown += rv.getAdapter().getItemCount();
        assertEquals(1, shown);                                                            // the picture again
    }

    @Test
    public void movesBetweenQuestions() {
        QuizActivity quiz = openQuiz1();
        // With more than one module the question list opens first; picking 4 (page index 3) goes there.
        androidx.fragment.app.Fragment list = quiz.getSupportFragmentManager().findFragmentByTag("freag2");
        assertNotNull(list);
        quiz.onQuestionSelected(3);
        ShadowLooper.idleMainLooper();
        assertEquals(3, quiz.controller.getCurrentPage());
        tapBar(quiz, "Next");
        assertEquals(4, quiz.controller.getCurrentPage());
        tapBar(quiz, "Previous");
        tapBar(quiz, "Previous");
        assertEquals(2, quiz.controller.getCurrentPage());
        com.google.android.material.tabs.TabLayout tabs = quiz.findViewById(R.id.quiz_tab_layout);
        tabs.getTabAt(6).select();
        ShadowLooper.idleMainLooper();
        assertEquals(6, quiz.controller.getCurrentPage());
        tapBar(quiz, "Nav");
        assertNotNull(quiz.getSupportFragmentManager().findFragmentByTag("freag2"));
    }

    /** Only course CS742 asks for Bluetooth discoverability before the quiz (and then scans). */
    @Test
    public void courseCS742AsksForBluetoothFirst() {
        com.google.gson.JsonObject data = server.server.state();
        com.google.gson.JsonObject course = data.getAsJsonArray("courses").get(0).getAsJsonObject().deepCopy();
        course.addProperty("id", 742);
        course.addProperty("code", "CS742");
        data.getAsJsonArray("courses").add(course);
        com.google.gson.JsonObject quiz = data.getAsJsonArray("quizzes").get(1).getAsJsonObject().deepCopy();
        quiz.addProperty("id", "CS742.quiz1");
        quiz.addProperty("course", "CS742");
        data.getAsJsonArray("quizzes").add(quiz);
        data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("courses").add("CS742");

        QuizListActivity list = startFromList("CS742");
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        assertTrue(!list.isFinishing());
        shadowOf(list).receiveResult(ask, 600, null);                       // made discoverable for 600 s
        await("auth", list::isFinishing);
        assertEquals(com.lorretix.cse.arkenstone.safe_beta.instructorprofile.BluetoothScanService.class.getName(),
                shadowOf(list).getNextStartedService().getComponent().getClassName());
        provideServices();
        next(list, QuizActivity.class);
        assertEquals("CS742.quiz1", QuizState.getQuizId());
    }

    /** QuizSelection: a typed quiz id, auth GET and POST, then the quiz; its countdown starts from the fetch's end time. */
    @Test
    public void typedQuizIdOpensQuizAndCountdownResyncs() {
        java.util.List<Long> ticks = countdownTicks();
        HomeJobsTest.logIn(null, "student1@example.com", "4821lo");
        QuizSelection selection = Robolectric.buildActivity(QuizSelection.class).setup().get();
        ((EditText) selection.findViewById(R.id.quiz_id)).setText("CS101.quiz1");
        selection.findViewById(R.id.connect_button).performClick();
        try {
            await("auth", selection::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError(Screens.visibleTexts(selection).toString(), e);
        }
        provideServices();
        QuizActivity quiz = next(selection, QuizActivity.class);
        awaitQuizUi(quiz);
        // Not downloaded, so no stored end time: the timer runs to the fetch's end_time, then
        // quiz/<uuid>/authenticate/ (a second later) brings it to the time this student has left.
        assertTrue(ticks.toString(), ticks.get(0) > 1800 * 1000L);
        await("resync", () -> ticks.get(ticks.size() - 1) <= 1800 * 1000L);
        assertTrue(ticks.toString(), ticks.get(ticks.size() - 1) > 1700 * 1000L);
        assertTrue(QuizState.getOfflineQuiz().isReady());
    }

    /** Before the start time the loading screen counts down to it (an instructor may fetch early). */
    @Test
    public void loadingScreenCountsDownToTheStart() {
        long start = System.currentTimeMillis() + 2 * 3600 * 1000;
        for (com.google.gson.JsonElement q : server.server.state().getAsJsonArray("quizzes"))
            if (q.getAsJsonObject().get("id").getAsString().equals("PH102.quiz1"))
                q.getAsJsonObject().addProperty("start_time", java.time.Instant.ofEpochMilli(start).toString());
        HomeJobsTest.logIn(null, "prof1@example.com", "9077lo");
        provideServices();
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class,
                new Intent().putExtra("quizKey", "PH102.quiz1")).setup().get();
        finishBlankPages();
        android.widget.TextView text = quiz.findViewById(R.id.quiz_activity_loading_countdown);
        try {
            await("countdown", () -> text.getText().toString().matches("01:\\d\\d:\\d\\d"));
        } catch (AssertionError e) {
            throw new AssertionError(Screens.visibleTexts(quiz).toString(), e);
        }
        assertTrue(!quiz.findViewById(R.id.quiz_ui).isShown());
    }

    @Test
    public void attachmentsOpenFullScreen() throws Exception {
        java.io.File pdf = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument notes = new org.apache.pdfbox.pdmodel.PDDocument()) {
            notes.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            notes.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            notes.save(pdf);
        }
        com.google.gson.JsonObject video = new com.google.gson.JsonObject();      // question 1 also gets a video
        video.addProperty("type", "video");
        video.addProperty("url", "clip.mp4");
        server.server.state().getAsJsonArray("quizzes").get(0).getAsJsonObject().getAsJsonArray("question_modules").get(0)
                .getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject().getAsJsonArray("meta").add(video);
        QuizActivity quiz = openQuiz1();
        View first = page(quiz, 0);
        androidx.recyclerview.widget.RecyclerView strip = views(first, androidx.recyclerview.widget.RecyclerView.class).get(0);
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 400);
        strip.getChildAt(0).findViewById(R.id.qimage).performClick();   // the question's image
        assertTrue(quiz.findViewById(R.id.full_image_view).isShown());
        quiz.findViewById(R.id.bt_close_fullscreen).performClick();
        assertTrue(!quiz.findViewById(R.id.fullscreen_meta).isShown());
        strip.getChildAt(1).findViewById(R.id.qimage).performClick();   // the video
        assertTrue(quiz.findViewById(R.id.video_view).isShown());
        quiz.findViewById(R.id.bt_close_fullscreen).performClick();
        assertTrue(!quiz.findViewById(R.id.video_view).isShown());

        android.widget.Button pdfButton = first.findViewById(R.id.btnOpenPdf);
        pdfButton.performClick();                                  // the two-page PDF, at zoom 6 of 2..12
        ShadowLooper.idleMainLooper();
        assertEquals("Close PDF", pdfButton.getText().toString());
        android.widget.ImageView pdfPage = first.findViewById(R.id.imgPdf);
        assertTrue(pdfPage.getDrawable() != null);
        View previous = first.findViewById(R.id.btnPrevPage), next = first.findViewById(R.id.btnNextPage);
        assertTrue(!previous.isEnabled() && next.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled() && !next.isEnabled());
        for (int i = 0; i < 4; i++) first.findViewById(R.id.btnZoomOut).performClick();
        assertTrue(!first.findViewById(R.id.btnZoomOut).isEnabled() && first.findViewById(R.id.btnZoomIn).isEnabled());
        pdfButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Open PDF", pdfButton.getText().toString());
        assertEquals(null, first.findViewById(R.id.imgPdf));
        java.nio.file.Files.write(pdf.toPath(), "not a pdf".getBytes());   // an unreadable file opens empty
        pdfButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Close PDF", pdfButton.getText().toString());
        assertEquals(null, ((android.widget.ImageView) first.findViewById(R.id.imgPdf)).getDrawable());
        pdfButton.performClick();
        ShadowLooper.idleMainLooper();

        EditText reason = null;                                   // question 1b allows a 100-character reason
        for (EditText e : views(page(quiz, 1), EditText.class))
            if ("Enter Reason Text".contentEquals(e.getHint())) reason = e;
        reason.setText(new String(new char[150]).replace('\0', 'r'));
        assertEquals(100, question(1).reasonText.length());
        ((androidx.viewpager.widget.ViewPager) quiz.findViewById(R.id.quiz_pager)).setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();                            // page 1's view is destroyed, then made again
        reason = null;
        for (EditText e : views(page(quiz, 1), EditText.class))
            if ("Enter Reason Text".contentEquals(e.getHint())) reason = e;
        assertEquals(100, reason.getText().length());
    }

    /** Restricted revisit with per-question time limits: no way back, Next asks a sum, each question gets its own time. */
    @Test
    public void restrictedRevisitWithTimeLimits() {
        for (com.google.gson.JsonElement m : server.server.state().getAsJsonArray("quizzes").get(0).getAsJsonObject().getAsJsonArray("question_modules"))
            for (com.google.gson.JsonElement q : m.getAsJsonObject().getAsJsonArray("questions"))
                q.getAsJsonObject().addProperty("time_bound_value", 40);
        RuntimeEnvironment.getApplication().getSharedPreferences("application", 0).edit()
                .putBoolean("RESTRICT_REVISIT", true).putBoolean("TIME_BOUND", true).commit();
        java.util.List<Long> ticks = countdownTicks();
        QuizActivity quiz = openQuiz1();
        assertEquals(null, quiz.getSupportFragmentManager().findFragmentByTag("freag2"));   // no question list
        await("time limit", () -> !ticks.isEmpty() && ticks.get(ticks.size() - 1) <= 40000);
        tapBar(quiz, "Next");
        android.app.Dialog sum = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String[] ab = ((android.widget.TextView) sum.findViewById(R.id.textView22)).getText().toString().replaceAll("[^0-9+]", "").split("\\+");
        EditText answer = sum.findViewById(R.id.editTextNumberSigned);
        answer.setText("99");
        ((androidx.appcompat.app.AlertDialog) sum).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Incorrect Value", answer.getError().toString());
        answer.setText(String.valueOf(Integer.parseInt(ab[0]) + Integer.parseInt(ab[1])));
        ((androidx.appcompat.app.AlertDialog) sum).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, quiz.controller.getCurrentPage());
        tapBar(quiz, "Previous");
        assertEquals(1, quiz.controller.getCurrentPage());
        ShadowLooper.idleMainLooper(41, java.util.concurrent.TimeUnit.SECONDS);               // its time is up: on to the next
        ShadowLooper.idleMainLooper();
        assertEquals(2, quiz.controller.getCurrentPage());
    }

    @Test
    public void calculatorEvaluatesTypedExpression() {
        QuizActivity quiz = openQuiz1();
        QuizFloatingMenu.INSTANCE.getCalculatorButton().performClick();
        assertTrue(quiz.findViewById(R.id.calculator_layout).isShown());
        android.widget.TextView result = quiz.findViewById(R.id.tv_calc_result);
        for (String key : new String[]{"7", "*", "6", "="}) press(quiz, key);
        assertEquals("42", result.getText().toString());
        for (String key : new String[]{"7", "*", "="}) press(quiz, key);
        assertEquals("Error: Invalid Expression", result.getText().toString());
        quiz.onBackPressed();
        assertTrue(quiz.findViewById(R.id.quiz_ui).isShown());
    }

    static void press(QuizActivity quiz, String label) {
        for (android.widget.Button b : views(quiz.findViewById(R.id.calculator_layout), android.widget.Button.class))
            if (label.contentEquals(b.getText())) {
                b.performClick();
                return;
            }
        throw new AssertionError("no key " + label);
    }
}
