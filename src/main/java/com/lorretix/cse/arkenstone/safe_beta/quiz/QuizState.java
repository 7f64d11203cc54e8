/*
 * Holds the current quiz session in static fields shared across the app: ids, title, user, the
 * loaded offline quiz, activity references, navigation status and the parsed question modules.
 * parseQuizData turns a raw data map into QuestionModule objects with Gson and
 * QuestionTypeAdapter, keeps only the chosen modules, reads the configuration flags, optionally
 * shuffles the modules and logs progress to the loading screen. Each call to getQuestionModules
 * also pushes the flattened questions and their ids into QuizStateMachine. Several methods use
 * offlineQuiz without a null check, so setOfflineQuiz must run before them and before
 * parseQuizData.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.PreviousQuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizUser;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.QuestionTypeAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class QuizState {

    /**
     * Nothing here resets these fields. Each keeps its value for the life of the process until its
     * setter overwrites it.
     */
    private static String quizId;
    private static QuizActivity quizActivity;
    private static QuizPagerAdapter quizSession;
    private static Integer selectedQuestionNumber = null;
    private static int navigationStatus = 0;
    private static boolean quizInProgress;
    private static OfflineQuizItem offlineQuiz;
    private static Boolean randomizeQuestions;
    private static Boolean randomizeOptions;
    private static PreviousQuizActivity previousQuizActivity;
    private static String userId;
    private static Boolean studentsAllowedMessages = false;
    private static ArrayList<QuestionModule> questionModules;
    private static String quizTitle;


    public static void setQuizTitle(String setqTitle){quizTitle = setqTitle;}
    /**
     * The id is mirrored into QuizStateMachine, so both always hold the value from the latest
     * call.
     */
    public static void setQuizId(String setQuizId) {
        quizId = setQuizId;
        QuizStateMachine.setQuizId(getQuizId());
    }

    public static String getUserId(){return userId;}
    public static void setSelectedQuestionNumber(Integer setSelectedQuestionNumber) {
        selectedQuestionNumber = setSelectedQuestionNumber;
    }


    /**
     * Returns the offline quiz's login token as its name, or null when no offline quiz has been
     * set.
     */
    public static String getOfflineQuizName()
    {
        if (getOfflineQuiz()!=null)
            return getOfflineQuiz().getLoginToken();
        else
            return null;
    }

    public static int getNavigationStatus() {
        return navigationStatus;
    }

    public static OfflineQuizItem getOfflineQuiz(){return offlineQuiz;}

    public static PreviousQuizActivity getPreviousQuizActivity(){return previousQuizActivity;}

    /**
     * Flattens the questions of all modules in module order and replaces QuizStateMachine's
     * question and id lists on every call. For example, modules with 3 and 2 questions give 5
     * questions and 5 ids in the same order. questionModules must already be set.
     */
    public static ArrayList<QuestionModule> getQuestionModules(){
        ArrayList<Question> currentquestions = new ArrayList<>();
        ArrayList<Integer> allQuestions = new ArrayList<>();
        for(int i=0;i<questionModules.size();i++){
            currentquestions.addAll(questionModules.get(i).getQuestions());
        }
        for(int i=0;i<currentquestions.size();i++){
            allQuestions.add(currentquestions.get(i).id);
        }
        QuizStateMachine.setQuestions(currentquestions);
        QuizStateMachine.setQuestionIds(allQuestions);
        return questionModules;
    }

    public static QuizActivity getQuizActivity(){return quizActivity;}



    /**
     * The mark key is the quiz key with "M" appended. For example, user "u7" and quiz "q12" give
     * "u7q12M".
     */
    public static String getMarkKey() {
        return getQuizKey() + "M";
    }

    /**
     * The user id and the quiz id are joined with no separator, and an offline quiz with a user
     * must be set.
     */
    public static String getQuizKey() {
        return getOfflineQuiz().getUser().getUserId() + getQuizId();
    }

    /**
     * Returns null when the quiz id or the offline quiz is missing; otherwise returns the quiz key
     * followed by "log".
     */
    public static String getLogFileName() {
        if (getQuizId() == null || getOfflineQuiz() == null)
            return null;
        return getOfflineQuiz().getUser().getUserId() + getQuizId() + "log";
    }

    public static QuizPagerAdapter getQuizSession() {
        return quizSession;
    }



    public static String getQuizTitle(){return quizTitle;}

    public static String getQuizId() {
        return quizId;
    }

    public static Integer getSelectedQuestionNumber() {
        return selectedQuestionNumber;
    }

    /**
     * Needs setOfflineQuiz to have run with a non-null item.
     */
    public static QuizUser getOfflineStorage() {
        return offlineQuiz.getUser();
    }

    /**
     * True only when an offline quiz is set and that quiz reports itself as offline.
     */
    public static boolean isOfflineQuizLoaded() {
        return offlineQuiz != null && offlineQuiz.isOffline();
    }

    public static boolean isQuizInProgress() {
        return quizInProgress;
    }

    public static void parseQuizData(Map<String,Object> data){

        // The raw value is serialized back to JSON and parsed again, which turns untyped map
        // values into typed QuestionModule and Question objects through the custom adapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(Question.class, new QuestionTypeAdapter()).create();
        Type questionModuleArrayListType = new TypeToken<ArrayList<QuestionModule>>() {}.getType();

        // Logs the whole incoming payload at debug level.
        Log.d("DEBUG_jsonresponse",gson.toJson(data));

        questionModules = gson.fromJson(gson.toJson(data.get("question_modules")), questionModuleArrayListType);

        Log.d("modules_hello",String.valueOf(questionModules));

        // A null or empty chosen set keeps every module. Otherwise, modules whose module_number is
        // not in the set are collected and removed after the loop, so the list is not changed
        // while it is being iterated.
        Set<String> selectedModuleNumbers = getOfflineQuiz().getChosenModules();

        ArrayList<QuestionModule> removedQuestionModules = new ArrayList<>();
        if (selectedModuleNumbers != null && !selectedModuleNumbers.isEmpty()) {
            for (QuestionModule qm : questionModules) {
                if (!selectedModuleNumbers.contains(qm.module_number))
                    removedQuestionModules.add(qm);
            }
        }
        questionModules.removeAll(removedQuestionModules);

        // The configuration section goes through the same JSON round trip, into a plain
        // String-to-Object map.
        Type type = new TypeToken<Map<String,Object>>() {}.getType();
        Gson gson_config = new Gson();
        Map<String,Object> config = gson_config.fromJson(gson.toJson(data.get("configuration")), type);

        // Each flag is cast to Boolean, so the configuration must supply JSON booleans.
        // randomize_questions is unboxed by the shuffle check below.
        QuizState.randomizeQuestions = (Boolean) config.get("randomize_questions");
        QuizState.randomizeOptions = (Boolean) config.get("randomize_options");
        QuizState.studentsAllowedMessages = (Boolean) config.get("students_allowed_send_message");

        QuizStateMachine.setCompleted(QuizState.studentsAllowedMessages);

        // Only the order of the modules is shuffled; the questions inside each module keep their
        // order here.
        if (QuizState.randomizeQuestions) {
            Collections.shuffle(questionModules);
        }

        QuizLoadingScreen.getInstance().appendDebugLog("Questions data parse complete");
        QuizLoadingScreen.getInstance().appendDebugLog("Number of question modules : "+ questionModules.size());
    }


    public static void setUserId(String user){userId=user;}

    /**
     * Every change is logged together with the caller's location.
     */
    public static void setNavigationStatus(int status){
        navigationStatus=status;
        Logger.logDebug(Logger.getCallerLocation(),"navigation status set to: "+String.valueOf(navigationStatus));
    }

    public static void setOfflineQuiz(OfflineQuizItem setOfflineQuiz){
        offlineQuiz=setOfflineQuiz;
    }

    public static void setPreviousQuizActivity(PreviousQuizActivity previous){previousQuizActivity = previous;}

    /**
     * A list set here reaches QuizStateMachine only when getQuestionModules is next called.
     */
    public static void setQuestionModules(ArrayList<QuestionModule> modules){questionModules=modules;}

    public static void setQuizActivity(QuizActivity activity){quizActivity=activity;}

    public static void setQuizInProgress(boolean b){quizInProgress = b;}


    public static void setQuizSession(QuizPagerAdapter q) {
        quizSession = q;}

}
