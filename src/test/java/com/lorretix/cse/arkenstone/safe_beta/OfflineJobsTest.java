package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.audio.AudioEncoder;
import com.lorretix.cse.arkenstone.safe_beta.audio.CrcDecoder;
import com.lorretix.cse.arkenstone.safe_beta.audio.CrcEncoder;
import com.lorretix.cse.arkenstone.safe_beta.audio.FskDecoder;
import com.lorretix.cse.arkenstone.safe_beta.audio.ResultNotifier;
import com.lorretix.cse.arkenstone.safe_beta.offline.AudioPasswordFragment;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListAdapter;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizInfoFragment;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.offline.ScanQRPasswordActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Offline quizzes: sync, the course's quiz list, and starting a quiz with its password. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineJobsTest {
    @Rule
    public ServerRule server = new ServerRule();

    static void await(String what, BooleanSupplier done) {
        HomeJobsTest.await(what, done, 15000, java.time.Duration.ZERO);
    }

    /** Runs the sync the app started, as the system would, until it reports its end; returns its status. */
    static int runStartedSync() {
        int[] status = {-1};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getIntExtra("sync_status_extra", -1);
            }
        }, new IntentFilter("sync_status_filter"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(QuizZipSyncIntentService.class, service).create().startCommand(0, 1);
        await("sync", () -> status[0] >= 0);
        return status[0];
    }

    static File quizFile(String name) {
        return new File(QuizZipSyncIntentService.getExtractedQuizDir(OfflineQuizStore.getCurrentUser()), name);
    }

    /** Starts the launcher and logs in through the login screen it opens; the sync it starts runs if asked. */
    static CourseListActivity logIn(String email, String passcode, boolean sync) {
        ActivityController<CourseListActivity> home = HomeJobsTest.launchAndLogIn(email, passcode);
        if (sync) {
            assertEquals(1, runStartedSync());
        } else {
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        }
        return home.get();
    }

    /** Taps the course's card on the home screen and opens the offline quiz list it starts. */
    static OfflineQuizListActivity openCourse(CourseListActivity home, int position) {
        RecyclerView courses = home.findViewById(R.id.rv_course_list);
        await("courses", () -> courses.getAdapter().getItemCount() == 2);
        courses.measure(0, 0);
        courses.layout(0, 0, 1000, 3000);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        courses.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OfflineQuizListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OfflineQuizListActivity.class, intent).setup().get();
    }

    static View row(OfflineQuizListActivity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rv_quizlist);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the password in the open password screen and taps start. */
    static void start(OfflineQuizListActivity list, String password) {
        ((EditText) list.findViewById(R.id.et_quiz_key_input)).setText(password);
        list.findViewById(R.id.btn_start_quiz).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void a_syncAlarmStoresEveryCourseQuizInTheUsersFolder() throws Exception {
        CourseListActivity home = logIn("student1@example.com", "4821lo", false);
        assertFalse(quizFile("CS101.quiz1.zip").exists());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(1000L * home.getResources().getInteger(R.integer.syncAlarmPeriodSec), alarm.getIntervalMs());
        alarm.operation.send(); // the alarm goes off
        ShadowLooper.idleMainLooper();
        assertEquals(1, runStartedSync());
        for (String file : new String[]{"CS101.quiz1.info", "CS101.quiz1.zip", "PH102.quiz1.info", "PH102.quiz1.zip"})
            assertTrue(file, quizFile(file).exists());
        assertFalse(quizFile("CS101.quiz2.zip").exists()); // anonymous quizzes are not listed for download
        assertEquals("extractedquizzes_student1", quizFile("CS101.quiz1.zip").getParentFile().getName());
    }

    @Test
    public void b_courseListShowsStatusAndDownloadsAQuiz() {
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        new OfflineQuizItem("CS101.quiz1").deleteFiles();
        OfflineQuizListActivity list = openCourse(home, 0);
        View quizRow = row(list, 0);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rv_quizlist)).getAdapter().getItemCount()); // this course's only
        assertEquals("CS101.quiz1", text(quizRow, R.id.tv_quiz_id));
        assertEquals("Download Now", text(quizRow, R.id.tv_submission_status));
        quizRow.findViewById(R.id.start_button).performClick();
        await("download", () -> quizFile("CS101.quiz1.zip").exists() && list.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        quizRow = row(list, 0);
        assertEquals("downloaded", text(quizRow, R.id.tv_submission_status));
        assertEquals("Start", text(quizRow, R.id.start_button));
        assertEquals(2, server.server.records("downloadack").stream().filter(a -> a.get("quiz").getAsString().equals("CS101.quiz1")).count());
    }

    @Test
    public void c_typedPasswordStartsOnlyWhenItOpensTheZip() {
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        OfflineQuizListActivity list = openCourse(home, 0);
        row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        EditText field = list.findViewById(R.id.et_quiz_key_input);
        start(list, "");
        assertNull(field.getError());
        start(list, "WRONGPW");
        assertEquals(list.getString(R.string.wrong_password_alert), field.getError().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
        for (int i = 0; i < 3; i++) start(list, "WRONGPW");
        assertTrue(list.findViewById(R.id.resync_and_download).isShown()); // after more than three wrong tries
        start(list, "QUIZAB");
        Intent quiz = shadowOf(list).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("CS101.quiz1", quiz.getStringExtra("quizKey"));
        assertTrue(quizFile("CS101.quiz1/quizInstances/quiz.json").exists());
    }

    @Test
    public void d_passwordSentAsSoundIsReceivedAndOpensTheQuiz() {
        // The instructor's phone plays the quiz password; what it plays is kept.
        CourseListActivity home = logIn("prof1@example.com", "9077lo", true);
        OfflineQuizListActivity list = openCourse(home, 0);
        View quizRow = row(list, 0);
        assertEquals("Manage", text(quizRow, R.id.start_button));
        quizRow.findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.btn_start_transmission).performClick();
        ShadowLooper.idleMainLooper();
        Fragment sender = list.getSupportFragmentManager().findFragmentById(R.id.fl_dialog);
        Object encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(sender, "transmitter"), "sentLog");
        short[] tones = ((short[]) ReflectionHelpers.getField(encoder, "outputBuffer")).clone();
        list.findViewById(R.id.btn_cancel).performClick();
        home.logout();

        // The student's phone hears it: its microphone records silence, the tones, then silence.
        home = logIn("student1@example.com", "4821lo", true);
        ArrayDeque<Short> heard = new ArrayDeque<>();
        for (int i = 0; i < 3000; i++) heard.add((short) 0);
        for (short sample : tones) heard.add(sample);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = heard.isEmpty() ? 0 : heard.poll();
                try {
                    Thread.sleep(size / 200); // about four times as fast as a real microphone
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        list = openCourse(home, 0);
        row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.RECV_BUTTON).performClick();
        await("audio password", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return !PrefUtils.getString2("LAST_RECVD_AUDIO_PWD", "").isEmpty();
        });
        assertEquals("QUIZAB", PrefUtils.getString2("LAST_RECVD_AUDIO_PWD", ""));
        start(list, "");
        Intent quiz = shadowOf(list).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
    }

    @Test
    public void e_startWaitsForTheStartTimeAndForADownloadAfterAClockChange() {
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        OfflineQuizListActivity list = openCourse(home, 1);
        row(list, 0).findViewById(R.id.start_button).performClick(); // PH102.quiz1 starts in 2099
        ShadowLooper.idleMainLooper();
        assertTrue(text(list.findViewById(R.id.fl_dialog), R.id.btn_start_quiz).matches("Start quiz in \\d+ hours"));
        start(list, "PHYSIC");
        assertNull(shadowOf(list).getNextStartedActivity());
        list.findViewById(R.id.btn_cancel).performClick();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        list = openCourse(home, 0);
        row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.findViewById(R.id.tv_alert_message_time_changed).isShown()); // and the quiz downloads again
        View spinner = list.findViewById(R.id.fl_dialog).findViewById(R.id.spin_kit);
        await("downloads", () -> { // the countdown of a started quiz tries to start it too, downloading once more
            int acks = server.server.records("downloadack").size();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            return !spinner.isShown() && acks >= 3 && acks == server.server.records("downloadack").size();
        });
        start(list, "QUIZAB");
        assertEquals(QuizActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    @Test
    public void f_scannedQrPasswordCompletesTheTypedOne() throws Exception {
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        OfflineQuizListActivity list = openCourse(home, 0);
        row(list, 0).findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.qr_password).performClick();
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        ScanQRPasswordActivity scanner = Robolectric.buildActivity(ScanQRPasswordActivity.class, scan).setup().get();
        ((CodeScanner) ReflectionHelpers.getField(scanner, "codeScanner")).decode(qrCode("AB"));
        ShadowLooper.idleMainLooper();
        scanner.findViewById(R.id.ok_for_scanned).performClick();
        shadowOf(list).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        start(list, "QUIZ");
        assertEquals(QuizActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void g_quickQuizCodeScannedOnTheLoginScreenOpensTheQuiz() throws Exception {
        server.moveToBuiltInAddress();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CourseListActivity home = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        login.findViewById(R.id.scanner_button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment scan = login.getSupportFragmentManager().findFragmentByTag("QRCODE");
        CodeScanner camera = ReflectionHelpers.getField(scan, "scanner");
        camera.decode(qrCode(server.server.url() + "api/quiz/qqc/ab/"));
        ShadowLooper.idleMainLooper();                  // a code under three characters is refused
        assertEquals("QR Code invalid", ((TextView) scan.getView().findViewById(R.id.tv_quizfound)).getText().toString());
        camera.startPreview();                          // the camera runs again, as on the screen's resume
        camera.decode(qrCode(server.server.url() + "api/quiz/qqc/ab1lo/"));
        Intent[] opened = new Intent[1];
        await("quiz list", () -> (opened[0] = shadowOf(login).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(OfflineQuizListActivity.class.getName()));
        OfflineQuizListActivity list = Robolectric.buildActivity(OfflineQuizListActivity.class, opened[0]).setup().get();
        ShadowLooper.idleMainLooper(); // the quiz has started already, so its password screen starts it at once
        Intent quiz = shadowOf(list).getNextStartedActivity();
        assertEquals("CS101.quiz2", quiz.getStringExtra("quizKey"));
    }

    @Test
    public void h_quickQuizCodeTypedOnTheHomeScreenOpensTheQuiz() throws Exception {
        server.moveToBuiltInAddress();
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        home.findViewById(R.id.scanner_button).performClick();
        ShadowLooper.idleMainLooper();
        View scan = home.getSupportFragmentManager().findFragmentByTag("QRCODE").getView();
        ((TextInputLayout) scan.findViewById(R.id.til_qqc)).getEditText().setText("AB7lo");
        scan.findViewById(R.id.btn_fetch_quiz).performClick();
        Intent[] opened = new Intent[1];
        await("quiz list", () -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(OfflineQuizListActivity.class.getName()));
        OfflineQuizListActivity list = Robolectric.buildActivity(OfflineQuizListActivity.class, opened[0]).setup().get();
        ShadowLooper.idleMainLooper(); // stored already and started, so the password screen starts it at once
        assertEquals("CS101.quiz1", shadowOf(list).getNextStartedActivity().getStringExtra("quizKey"));
    }

    @Test
    public void r1_audioPasswordTakesFiveBitsALetterAndTheCrcRejectsAFlippedBit() {
        String bits = ReflectionHelpers.callInstanceMethod(new AudioPasswordFragment(), "toBinaryPassword",
                ReflectionHelpers.ClassParameter.from(String.class, "AZQB"));
        assertEquals("00000" + "11001" + "10000" + "00001", bits);
        assertEquals("AZQB", ReflectionHelpers.callInstanceMethod(new QuizInfoFragment(), "decodeBits",
                ReflectionHelpers.ClassParameter.from(String.class, bits)));

        String[] heard = {null};
        ResultNotifier.getInstance(message -> heard[0] = message);
        int[] data = new int[40];
        for (int i = 0; i < bits.length(); i++) data[i] = bits.charAt(i) - '0';
        StringBuilder word = new StringBuilder();
        for (int bit : CrcEncoder.encode(data)) word.append(bit);
        assertEquals(48, word.length());
        Object crc = ReflectionHelpers.callConstructor(CrcDecoder.class);
        word.setCharAt(7, word.charAt(7) == '0' ? '1' : '0');
        ReflectionHelpers.callInstanceMethod(crc, "decode", ReflectionHelpers.ClassParameter.from(String.class, word.toString()),
                ReflectionHelpers.ClassParameter.from(String.class, ""));
        assertNull(heard[0]);
        word.setCharAt(7, word.charAt(7) == '0' ? '1' : '0');
        ReflectionHelpers.callInstanceMethod(crc, "decode", ReflectionHelpers.ClassParameter.from(String.class, word.toString()),
                ReflectionHelpers.ClassParameter.from(String.class, ""));
        assertEquals(word.substring(0, 40), heard[0]);
    }

    @Test
    public void r2_everyToneDecodesToItsThreeBits() {
        String bits = "000001010011100101110111" + "1101001110100110"; // all eight tones, 40 bits
        AudioEncoder encoder = new AudioEncoder();
        encoder.encodeAndPlay(bits);
        short[] frame = (short[]) ReflectionHelpers.getField(encoder, "outputBuffer");
        short[] payload = Arrays.copyOfRange(frame, 11 * 334 + 4096, 11 * 334 + 4096 + 40 * 2048); // after preamble and pilot
        String[] heard = {null};
        ResultNotifier.getInstance(message -> heard[0] = message);
        new FskDecoder().viterbiDecode(payload, 1, 40, 2048, 1, "");
        assertEquals(bits, heard[0]);
    }

    static File writeInfo(String quizId, String info, boolean zip) throws Exception {
        File dir = QuizZipSyncIntentService.getExtractedQuizDir(OfflineQuizStore.getCurrentUser());
        Files.write(new File(dir, quizId + ".info").toPath(), info.getBytes(StandardCharsets.UTF_8));
        if (zip) new File(dir, quizId + ".zip").createNewFile();
        return dir;
    }

    @Test
    public void r3_infoFileGivesTheQuizAndFilesAndStatesGiveItsStatus() throws Exception {
        OfflineQuizStore.saveUser("student1", "Student One", "1");
        long now = System.currentTimeMillis() / 1000;
        writeInfo("CS101.a", "{\"safe_uuid\":\"CS101.a\",\"name\":\"A\",\"description\":\"ENTER CLASSROOM now\","
                + "\"total_seconds\":\"90\",\"keystate\":\"k1\",\"published_time\":\"5\",\"qr_password\":null,"
                + "\"chosen_modules\":\"[\\\"1\\\",\\\"3\\\"]\",\"isInstructor\":false,\"time_extension_password\":\"ABCDE\","
                + "\"start_time\":\"" + (now + 100) + "\",\"server_time\":\"" + (now - 50) + "\",\"client_time\":\"" + now + "\"}", true);
        OfflineQuizItem quiz = new OfflineQuizItem("CS101.a");
        assertEquals("Duration: 1 mins 30 secs", quiz.getDurationText());
        assertEquals("k1", quiz.getKeystate());
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), quiz.getChosenModules());
        assertEquals("", quiz.getQrPassword());
        assertTrue(quiz.isClassroomEntry() && quiz.isSecurityEnabled());
        assertFalse(quiz.checkTimeExtensionPassword("ABCDE")); // only a 6-letter one counts
        long wait = quiz.getRemainingTime(); // start time moved by the client-server clock difference
        assertTrue(String.valueOf(wait), wait > 145000 && wait <= 150000);
        assertEquals("downloaded", quiz.getStatus());

        writeInfo("CS101.b", "{\"safe_uuid\":\"CS101.b\",\"total_seconds\":\"-1\",\"published_time\":\"9\",\"isInstructor\":true}", false);
        assertEquals("Download Now", new OfflineQuizItem("CS101.b").getStatus()); // no zip yet
        writeInfo("CS101.c", "{\"safe_uuid\":\"CS101.c\",\"total_seconds\":\"60\",\"published_time\":\"7\",\"isInstructor\":false}", true);
        new OfflineQuizItem("CS101.c").setStatus("submitted");
        assertEquals("submitted", new OfflineQuizItem("CS101.c").getStatus());
        PrefUtils.saveString("student1CS101.c", "running");
        assertEquals("attempting", new OfflineQuizItem("CS101.c").getStatus());

        OfflineQuizListAdapter adapter = new OfflineQuizListAdapter(new ArrayList<>(), null);
        adapter.setItems(new ArrayList<>(Arrays.asList(new OfflineQuizItem("CS101.b"), quiz, new OfflineQuizItem("CS101.c"))));
        adapter.sortItems();
        assertEquals("CS101.c CS101.b CS101.a", adapter.getItems().stream().map(OfflineQuizItem::getId).collect(Collectors.joining(" ")));
    }

    @Test
    public void r4_syncSkipsStoredQuizzesAndARefusedSyncLetsTheNextOneRun() {
        CourseListActivity home = logIn("student1@example.com", "4821lo", true);
        String token = PrefsManager.getStoredToken();
        home.findViewById(R.id.ib_refresh_button).performClick();
        assertEquals(1, runStartedSync());
        assertEquals(2, server.server.records("downloadack").size()); // nothing fetched twice
        PrefUtils.setLoginToken("expired");
        home.findViewById(R.id.ib_refresh_button).performClick();
        assertEquals(0, runStartedSync());
        PrefUtils.setLoginToken(token);
        new OfflineQuizItem("PH102.quiz1").deleteFiles();
        new OfflineQuizItem("PH102.quiz1").setStatus("Download Now");
        home.findViewById(R.id.ib_refresh_button).performClick();
        assertEquals(1, runStartedSync());
        assertTrue(quizFile("PH102.quiz1.zip").exists());
    }
}
