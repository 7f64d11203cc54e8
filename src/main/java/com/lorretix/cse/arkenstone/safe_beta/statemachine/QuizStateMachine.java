package com.lorretix.cse.arkenstone.safe_beta.statemachine;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatApplicationFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatMessage;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * App-wide static state of the quiz being shown (ids, questions, chat sections) and the
 * state-machine log. Log lines are written as "user:<id>---<time> <LEVEL> <message>" (the tag part
 * is empty when no user is set), the form LogLine parses; SyncStateMachineLogWork uploads them.
 */
public class QuizStateMachine {
    private static final String TAG = "QuizStateMachine";

    private static Context appContext;
    private static String userId;

    // Audio password session (sender side) and quiz (receiver side)
    public static String sessionName, sessionStatus;
    public static String course, quizUuid;
    public static long audioStartTime;

    private static String quizId;
    private static int startingId;
    private static Boolean completed;
    public static boolean isFrozen = false;
    public static boolean hasPendingUpload = false;
    // true while the chat shows the general thread (-1); false for the question-specific thread.
    // Question pages offer their own chat button only in this mode, which resetInitialization
    // (called by the previous-quiz screen, the one that sets chatFragment) switches on.
    public static boolean isSingleMode = false;

    private static ArrayList<Question> questions = new ArrayList<>();
    private static ArrayList<Integer> questionIds = new ArrayList<>();
    private static ArrayList<String> answerTexts;
    private static int activeSectionIndex = -1;

    // Chat: messages filed per question index (-1 is the general thread)
    public static ChatApplicationFragment chatFragment;
    public static ArrayList<ChatMessage> flaggedMessages = new ArrayList<>();
    private static HashMap<Integer, ArrayList<ChatMessage>> sections = new HashMap<>();
    private static HashSet<Integer> excludedIds = new HashSet<>();
    private static Integer highestId = -2;
    private static ChatAdapter chatAdapter;
    private static RecyclerView recyclerView;
    private static AHBottomNavigation bottomNavigation;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---------------------------------------------------------------- log file

    public static void setUserId(String id) {
        userId = id;
        logInfo("User set to " + id);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
        writeLine("INFO", message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
        writeLine("DEBUG", message);
    }

    public static void logException(Throwable e) {
        String trace = Log.getStackTraceString(e);
        Log.e(TAG, trace);
        writeLine("ERROR", trace);
    }

    private static synchronized void writeLine(String level, String message) {
        if (appContext == null) return;
        // LogLine splits on "---", on spaces between tags and on ":", so the line is kept to one
        // line and the user id to one tag.
        String tags = userId == null ? "" : "user:" + userId.replaceAll("\\s", "_");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        String line = tags + "---" + time + " " + level + " " + String.valueOf(message).replaceAll("[\\r\\n]+", " ");
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Could not write log line", e);
        }
    }

    public static File getLogFile() {
        return new File(appContext.getFilesDir(), "statemachine.log");
    }

    public static File getLogCopyFile() {
        return new File(appContext.getFilesDir(), "statemachine_copy.log");
    }

    public static synchronized void copyAndClearFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        new FileOutputStream(source).close();
    }

    /**
     * The JSON body for log/write/: the device id and the lines grouped by user.
     */
    public static String readFile(File file) {
        return DeviceLogReport.buildReport(appContext, file);
    }

    public static void startSyncWork() {
        if (appContext == null) return;
        SyncStateMachineLogWork.enqueue(appContext);
    }

    /**
     * Moves the queued "audio_log" entries into the log file and starts the log upload.
     */
    public static void submitAudioLog() {
        ArrayList<String> entries = PrefUtils.getStringList("audio_log", new ArrayList<String>());
        if (entries.isEmpty()) return;
        for (String entry : entries) {
            writeLine("AUDIO", entry);
        }
        PrefUtils.removeKey("audio_log");
        startSyncWork();
    }

    public static void onAudioStart() {
        logInfo("Audio reception started for quiz " + quizUuid + " of course " + course + " at " + audioStartTime);
        submitAudioLog();
    }

    public static void onQuizUploaded() {
        logInfo("Quiz uploaded");
        startSyncWork();
    }

    // ---------------------------------------------------------------- session and quiz

    public static void setSession(String sessionCourse, String sessionQuizUuid) {
        sessionName = sessionCourse;
        sessionStatus = sessionQuizUuid;
    }

    public static void setQuiz(String quizCourse, String uuid) {
        course = quizCourse;
        quizUuid = uuid;
    }

    public static void setQuizId(String id) {
        quizId = id;
    }

    public static String getQuizId() {
        return quizId;
    }

    public static void setStartingId(int courseId) {
        startingId = courseId;
    }

    public static int getStartingId() {
        return startingId;
    }

    public static void setCompleted(Boolean isCompleted) {
        completed = isCompleted;
    }

    public static boolean isCompleted() {
        return Boolean.TRUE.equals(completed);
    }

    /**
     * Clears the chat state of the quiz that was shown; the chat starts on the general thread.
     */
    public static void resetInitialization() {
        sections = new HashMap<>();
        excludedIds = new HashSet<>();
        flaggedMessages = new ArrayList<>();
        highestId = -2;
        isSingleMode = true;
        hasPendingUpload = false;
        activeSectionIndex = -1;
        answerTexts = null;
    }

    public static void setQuestions(ArrayList<Question> list) {
        questions = list;
    }

    public static ArrayList<Question> getQuestions() {
        return questions;
    }

    public static void setQuestionIds(ArrayList<Integer> ids) {
        questionIds = ids;
    }

    public static int getQuestionIdAt(int position) {
        return questionIds.get(position);
    }

    /**
     * Index of the question id among the quiz's questions; -1 (the general thread) stays -1.
     */
    public static int getQuestionIndex(int questionId) {
        return questionIds.indexOf(questionId);
    }

    public static void setAnswerTexts(ArrayList<String> texts) {
        answerTexts = texts;
    }

    public static String getQuestionNumber(int questionId) {
        int index = getQuestionIndex(questionId);
        if (index < 0) return "";
        if (answerTexts != null && index < answerTexts.size()) return answerTexts.get(index);
        return questions.get(index).questionNumber;
    }

    /**
     * Time limit in seconds of the question on the given page.
     */
    public static int getTimeBound(int page) {
        Integer time = questions.get(page).time_bound_value;
        return time == null ? 0 : time;
    }

    public static void setActiveSectionIndex(int questionId) {
        activeSectionIndex = questionId;
    }

    public static int getActiveSectionIndex() {
        return activeSectionIndex;
    }

    // ---------------------------------------------------------------- chat

    /**
     * A copy of the section's messages, so adding to flaggedMessages does not add to the section.
     */
    public static ArrayList<ChatMessage> getSectionMessages(int index) {
        ArrayList<ChatMessage> section = sections.get(index);
        return section == null ? new ArrayList<ChatMessage>() : new ArrayList<>(section);
    }

    public static void addToSection(int questionId, ChatMessage message) {
        int index = getQuestionIndex(questionId);
        ArrayList<ChatMessage> section = sections.get(index);
        if (section == null) {
            section = new ArrayList<>();
            sections.put(index, section);
        }
        section.add(message);
    }

    /**
     * Files a received message under its question, and shows it at once when that thread is the
     * one displayed.
     */
    public static void addMessage(int questionId, ChatMessage message) {
        addToSection(questionId, message);
        int shown = isSingleMode ? -1 : activeSectionIndex;
        if (getQuestionIndex(questionId) == getQuestionIndex(shown)) {
            flaggedMessages.add(message);
        }
    }

    public static void updateMessage(int questionId, int messageId, boolean isDeleted, String colorTag) {
        ArrayList<ChatMessage> section = sections.get(getQuestionIndex(questionId));
        ArrayList<ChatMessage> all = new ArrayList<>(flaggedMessages);
        if (section != null) all.addAll(section);
        for (ChatMessage m : all) {
            if (m.messageId == messageId) {
                m.isDeleted = isDeleted;
                m.colorTag = colorTag;
            }
        }
    }

    /**
     * Marks the shown message at position as deleted, in its section too.
     */
    public static void markMessageRead(int position, int messageId) {
        ChatMessage shown = flaggedMessages.get(position);
        shown.isDeleted = true;
        for (ArrayList<ChatMessage> section : sections.values()) {
            for (ChatMessage m : section) {
                if (m.messageId == messageId) m.isDeleted = true;
            }
        }
    }

    /**
     * -2 before anything was asked for, -1 when no message is known yet.
     */
    public static Integer getHighestId() {
        return highestId;
    }

    public static void updateHighestId(int id) {
        highestId = id;
    }

    public static void markQuestionFlagged(int questionId) {
        setQuestionFlag(questionId, true);
    }

    public static void unmarkQuestionFlagged(int questionId) {
        setQuestionFlag(questionId, false);
    }

    private static void setQuestionFlag(int questionId, boolean flag) {
        for (Question q : questions) {
            if (q.id != null && q.id == questionId) q.flag = flag;
        }
    }

    // Ids of threads with unread messages
    public static void excludeId(int questionId) {
        excludedIds.add(questionId);
    }

    public static void includeId(int questionId) {
        excludedIds.remove(questionId);
    }

    public static boolean noExcludedIds() {
        return excludedIds.isEmpty();
    }

    public static ChatAdapter createChatAdapter(FragmentActivity activity, Context context, ArrayList<ChatMessage> messages,
                                                ChatApplicationFragment.ChatInteractionListener listener) {
        chatAdapter = new ChatAdapter(activity, context, messages, listener);
        return chatAdapter;
    }

    public static ChatAdapter getChatAdapter() {
        return chatAdapter;
    }

    public static void setRecyclerView(RecyclerView view) {
        recyclerView = view;
    }

    public static RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static void setBottomNavigation(AHBottomNavigation navigation) {
        bottomNavigation = navigation;
    }

    public static AHBottomNavigation getBottomNavigation() {
        return bottomNavigation;
    }
}
