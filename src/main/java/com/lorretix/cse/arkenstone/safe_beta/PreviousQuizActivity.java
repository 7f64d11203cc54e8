/*
 * Shows a previously submitted quiz read-only and polls for chat messages about it. onCreate sends
 * an authenticated GET for the submission detail, while the main thread holds WebViewCache permits
 * until a posted runnable has built the cache. The response comes back through onStatusResult,
 * which turns error statuses into a finish with a message, or parses the modules and hands them to
 * loadModulesAndTabs. That method's worker thread waits on the same permits, then builds tabs and
 * the pager and ends loading. onResume starts a self-rescheduling poll that merges new and edited
 * chat messages into the static QuizStateMachine state.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatApplicationFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ChatMessage;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizPagerAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.QuestionTypeAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.acra.ACRA;

/**
 * Registered with QuizState as the current previous-quiz screen from onCreate and onResume until
 * onDestroy, and acts as the HTTP callback and the chat fragment's listener.
 */
public class PreviousQuizActivity extends AppCompatActivity implements StatusCallback,
        ChatApplicationFragment.ChatInteractionListener{
    private ProgressBar loadProgress;
    /**
     * Static, so the parsed modules stay reachable by other classes; replaced on every successful
     * response.
     */
    public static ArrayList<QuestionModule> modules;
    private ArrayList<Integer> questionIds;
    /**
     * Stays false until loadModulesAndTabs finishes, so a plain back press does nothing while
     * loading.
     */
    private volatile Boolean loaded;
    private TimeTracker quizHelper;

    Handler handler = new Handler();
    Runnable pollTask;
    /**
     * Base poll delay in seconds, before the random offset added in onResume.
     */
    Integer pollIntervalSeconds = 60;
    Random random = new Random();

    /**
     * Runs on the loader thread: the adapter is built and registered with QuizState there, and
     * only the view calls are posted to the UI thread.
     */
    private void setupQuizPager(final TabLayout tabLayout) {
        Logger.logDebug(Logger.getCallerLocation(),"Creating the quiz pager");
        final ViewPager viewPager = (ViewPager) findViewById(R.id.previous_quiz_pager);
        final QuizPagerAdapter adapter = new QuizPagerAdapter(getSupportFragmentManager(), modules);
        QuizState.setQuizSession(adapter);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(adapter);
                //Load only one side page
                viewPager.setOffscreenPageLimit(1);
                // onPageSelected is not fired for the page shown first, so the active section is
                // set here for position 0.
                QuizStateMachine.setActiveSectionIndex(QuizStateMachine.getQuestionIdAt(0));
                viewPager.addOnPageChangeListener(
                        new ViewPager.SimpleOnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                QuizStateMachine.setActiveSectionIndex(QuizStateMachine.getQuestionIdAt(position));
                            }
                        });
                tabLayout.setupWithViewPager(viewPager);
            }
        });
    }
    /**
     * Must run on the UI thread because it changes the progress bar's visibility.
     */
    private void setLoading(Boolean loading) {
        if (loading) {
            this.loaded = false;
            this.loadProgress.setVisibility(View.VISIBLE);
        } else {
            this.loaded = true;
            this.loadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * Status checks run in order: a null result, 404, 401 or 403, then anything other than 200.
     * Each finishes the activity with the toast's text as the result.
     */
    @Override
    public final void onStatusResult(String TAG, String s, Integer result){
        if(result == null) {
            Toast.makeText(PreviousQuizActivity.this, "Network Error. Try again later", Toast.LENGTH_SHORT).show();
            finishWithResult("Network Error. Try again later");
            return;
        }
        if(result == 404) {
            Toast.makeText(PreviousQuizActivity.this, "Unknown quiz. Check the input", Toast.LENGTH_SHORT).show();
            finishWithResult("Unknown quiz. Check the input");
            return;
        }
        if(result==401 || result==403) {
            Toast.makeText(PreviousQuizActivity.this, "You are not authorized!", Toast.LENGTH_SHORT).show();
            finishWithResult("You are not authorized!");
            return;
        }

        if(result!=200) {
            Toast.makeText(PreviousQuizActivity.this, "Unknown network error!", Toast.LENGTH_SHORT).show();
            finishWithResult("Unknown network error!");
            return;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String,Object> topMap;
        try {
            topMap = gson.fromJson(s, type);
        } catch (JsonSyntaxException e) {
            Toast.makeText(PreviousQuizActivity.this, "JSON Parse Error!", Toast.LENGTH_SHORT).show();
            finishWithResult("JSON Parse Error!");
            return;
        }
        // A quiz that still allows submissions is not shown; the activity closes with that note
        // instead.
        if (topMap != null && topMap.containsKey("allow_submissions")) {
            Boolean submissionsAllowed = (Boolean)topMap.get("allow_submissions");
            if (submissionsAllowed) {
                finishWithResult("Quiz is still accepting submission.\nPlease try after some time.");
                return;
            }
        }
        // The second Gson has the QuestionTypeAdapter registered, so each Question in the modules
        // is built by that adapter.
        gson = new GsonBuilder().registerTypeAdapter(Question.class, new QuestionTypeAdapter()).create();
        type = new TypeToken<ArrayList<QuestionModule>>(){}.getType();
        try {
            // The modules value is written back to JSON and parsed again as typed modules. If the
            // key is missing, Gson turns "null" into a null list and the loop throws
            // NullPointerException, which the catch below reports as a parse error.
            modules = gson.fromJson(gson.toJson(topMap.get("modules")), type);
            for (QuestionModule qmodule: modules) {
                for (Question q: qmodule.questions) {
                    q.markPreviousSubmission();
                }
            }
        }
        catch (IllegalStateException | JsonSyntaxException | NullPointerException e) {
            Toast.makeText(PreviousQuizActivity.this, "JSON Parse Error!", Toast.LENGTH_SHORT).show();
            finishWithResult("JSON Parse Error!");
            return;
        }
        loadModulesAndTabs();
    }

    /**
     * Creates the TimeTracker lazily on first request and returns the same one afterwards.
     */
    @Override
    public TimeTracker getTracker() {
        if (quizHelper == null)
            quizHelper = new TimeTracker();
        return quizHelper;
    }

    /**
     * Back press first closes the fullscreen viewer, then the chat fragment while an upload is
     * pending. Only after that, once loading is done, does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        final View v = findViewById(R.id.fullscreen_meta);
        if (v.getVisibility() == View.VISIBLE) {
            hideFullscreen();
        }else if (QuizStateMachine.hasPendingUpload){
            popChatFragment();
        }
        else if (loaded) {
            Logger.logDebug(Logger.getCallerLocation(),"Finishing PreviousQuizActivity");
            finish();
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuizStateMachine.resetInitialization();
        setContentView(R.layout.activity_previous_quiz);

        this.loadProgress = (ProgressBar)findViewById(R.id.previous_quiz_load_progress);
        this.loadProgress.setIndeterminate(true);
        // The assignment sets loaded to true, but setLoading(true) sets it back to false and shows
        // the indeterminate bar until loading ends.
        setLoading(this.loaded = true);


        QuizState.setPreviousQuizActivity(this);
        String submissionId = getIntent().getStringExtra("submission_id");
        String url = String.format(AppConstants.getApiUrl() + "quiz/submissions/%s/detail/", submissionId);
        // The reply arrives later in onStatusResult.
        new HttpClient.ServerRequestTask().execute(url, this, null, "AUTH_GET");

        // Creating the webViewCache
        try {
            Logger.logDebug(Logger.getCallerLocation(),"Acquiring webViewCacheLock");
            // These acquires run on the main thread and may block it until permits are free. They
            // are held until the runnable posted below has built the cache.
            WebViewCache.loadPermits.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.logError(Logger.getCallerLocation(),"Thread interrupted");
        }


        try {
            Logger.logDebug(Logger.getCallerLocation(),"Creating webViewCache");
            WebViewCache.evaluatePermits.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Handler h = new Handler();
        // The new Handler is bound to the main looper, so the cache is built after onCreate
        // returns, on the UI thread. Releasing both semaphores there lets loadModulesAndTabs
        // continue.
        h.post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(Logger.getCallerLocation(),"Create webView cache");
                PrefsManager.setLoader(new WebViewCache(PreviousQuizActivity.this));

                Logger.logDebug(Logger.getCallerLocation(),"WebView cache ready");
                WebViewCache.evaluatePermits.release();
                WebViewCache.loadPermits.release();
            }
        });
        // A fresh chat fragment with cleared chat replaces any left in the static state by an
        // earlier screen.
        QuizStateMachine.chatFragment = new ChatApplicationFragment();
        QuizStateMachine.chatFragment.resetChat();
    }

    /**
     * Clears the static references and cancels pending polls so no poll runs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        QuizState.setPreviousQuizActivity(null);
        QuizStateMachine.resetInitialization();
        handler.removeCallbacks(pollTask);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuizState.setPreviousQuizActivity(this);
        // Removes the previous chain before starting a new one, so resuming again does not start a
        // second poll loop.
        handler.removeCallbacks(pollTask);
        pollTask = new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ACRA.log.d("checkMessageTag", "Before ID :- "+QuizStateMachine.getHighestId());
                        // A highest id of -2 skips this round and moves the state to -1, so the
                        // next round sends -1 as lastMsgId.
                        if(QuizStateMachine.getHighestId() == -2){
                            QuizStateMachine.updateHighestId(-1);
                            return null;
                        }
                        // Captured before the request so the UI step can detect whether messages
                        // were merged by someone else in the meantime.
                        final Integer highestId = QuizStateMachine.getHighestId();

                        Map<String, String> map = new HashMap<>();
                        // The request asks the server for messages newer than lastMsgId for this
                        // course and quiz.
                        map.put("courseId",Integer.toString(QuizStateMachine.getStartingId()));
                        map.put("quizUuid",QuizStateMachine.getQuizId());
                        map.put("lastMsgId",Integer.toString(QuizStateMachine.getHighestId()));

                        String url = AppConstants.getApiUrl() + "chat/chat_notification_view/";
                        String params = new com.google.gson.Gson().toJson(map);
                        Response response = HttpClient.postAuthenticated(url, params, null);

                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<String, Object>>(){}.getType();
                        Map<String, Object> topMap;

                        try{
                            if (response == null) {
                                    Logger.logDebug("checkMessageTag","HTTP Response is null. This is unexpected");
                                return null;
                            }
                            // Any status other than 200 ends this round without changing chat
                            // state; the next scheduled round tries again.
                            if(response.code() != 200) {
                                topMap = gson.fromJson(response.body().string(), type);
                                if (topMap.get("detail") != null)
                                    topMap.get("detail").toString();
                                else {
                                    String message = "Server sent " + response.code();
                                }
                                return null;
                            }

                            params = response.body().string();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        final JsonArray updated;
                        final ArrayList<ChatMessage> messages;
                        try{
                            topMap = gson.fromJson(params, type);
                            Type messageListType = new TypeToken<ArrayList<ChatMessage>>(){}.getType();
                            // toJsonTree of a missing key gives a JSON null, and getAsJsonArray on
                            // it throws IllegalStateException. So a reply without messages,
                            // notification or updated arrays ends the round with the toast.
                            JsonArray messagesArray = gson.toJsonTree(topMap.get("messages")).getAsJsonArray();
                            gson.toJsonTree(topMap.get("notification")).getAsJsonArray();
                            updated = gson.toJsonTree(topMap.get("updated")).getAsJsonArray();
                            messages = gson.fromJson(messagesArray,messageListType);
                        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PreviousQuizActivity.this,"Some thing goes wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final int size = messages.size();
                                // If the highest id changed while the request ran, this batch is
                                // dropped, which avoids adding the same messages twice.
                                if(!highestId.equals(QuizStateMachine.getHighestId()))
                                    return;
                                // Messages are added in server order and each one raises the
                                // highest id. If any of them throws, the id is reset to the value
                                // sent, so the next poll asks from the same point again.
                                try {
                                    for (int i = 0; i < size; i++) {
                                        final ChatMessage m = messages.get(i);
                                        QuizStateMachine.addMessage(m.questionId,m);
                                        QuizStateMachine.updateHighestId(m.messageId);

                                    }
                                }catch (Exception e){
                                    QuizStateMachine.updateHighestId(highestId);
                                    return;
                                }

                                // Each updated entry gives an id, question id, deleted flag and
                                // colour tag. A malformed entry is skipped on its own without
                                // stopping the others.
                                final int size2 = updated.size();
                                for(int i=0;i<size2;i++){
                                    try{
                                        JsonObject m = updated.get(i).getAsJsonObject();
                                        int messageId = m.get("messageId").getAsInt();
                                        QuizStateMachine.updateMessage(m.get("questionId").getAsInt(), messageId, m.get("isDeleted").getAsBoolean(), m.get("colorTag").getAsString());
                                    }catch (Exception ignored){}
                                }

                                // While hasPendingUpload is set, the chat list scrolls to the last
                                // flagged message and is redrawn.
                                if(QuizStateMachine.hasPendingUpload){
                                    if(QuizStateMachine.flaggedMessages.size() != 0){
                                        QuizStateMachine.getRecyclerView().smoothScrollToPosition((QuizStateMachine.flaggedMessages.size()-1));
                                    }
                                    QuizStateMachine.getChatAdapter().notifyDataSetChanged();
                                }
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                    }
                }.execute();
                // The next run is scheduled 60 seconds plus a value from -20 to 19. For example,
                // nextInt 1234567 gives 1234567 % 40 = 7, so 60 + 7 - 20 = 47 seconds.
                handler.postDelayed(this, (pollIntervalSeconds + Math.abs(random.nextInt())%40 -20)*1000);
            }
        };
        // The first poll runs as soon as the main thread is free.
        handler.post(pollTask);
    }

    /**
     * Returns i spaces; for example 3 gives "   ". The capacity argument would throw for a
     * negative i, but callers pass counts starting at 1.
     */
    String makeSpaces(int i) {
        final StringBuilder sb = new StringBuilder(i);
        for (int j = 0; j < i; j++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Pops the back stack only when the fragment tagged "chat2" exists and is visible, so a hidden
     * chat is left alone.
     */
    public void popChatFragment(){
        ChatApplicationFragment f = (ChatApplicationFragment) getSupportFragmentManager().findFragmentByTag("chat2");
        if(f != null){
            if(f.isVisible()){
                getSupportFragmentManager().popBackStackImmediate();
                Logger.logDebug(Logger.getCallerLocation(),"popback .............. : ");
            }
        }
    }

    /**
     * The "result" extra is set, with RESULT_OK, only for a non-empty message; the activity
     * finishes either way.
     */
    public void finishWithResult(String result) {
        if (result != null && result.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * The player is paused and released only when it is showing, and then every fullscreen view is
     * hidden.
     */
    public void hideFullscreen() {
        final PhotoView v = (PhotoView)findViewById(R.id.full_image_view);
        v.setVisibility(View.GONE);
        final BetterVideoPlayer player = (BetterVideoPlayer)findViewById(R.id.video_view);
        if (player.getVisibility() == View.VISIBLE) {
            player.pause();
            player.release();
        }
        player.setVisibility(View.GONE);
        findViewById(R.id.fullscreen_meta).setVisibility(View.GONE);
    }

    /**
     * Runs on a new thread because it may block on the WebViewCache semaphores until the cache
     * runnable posted in onCreate has run.
     */
    public void loadModulesAndTabs() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                questionIds = new ArrayList<>();
                final HashSet<Integer> seen = new HashSet<>();
                // One counter is shared by every text, so each padded copy gets a longer run of
                // spaces than the one before it.
                int duplicateCount = 1;
                // Pad repeated texts with spaces so that each one is unique
                for (QuestionModule module : modules) {
                    if(module.description.length() > 0){
                        // Texts are compared by hashCode, and the padded text's hash is stored
                        // too. For example, three question descriptions "Explain" become
                        // "Explain", "Explain " and "Explain  ".
                        if (seen.contains(module.description.hashCode())) {
                            module.description += makeSpaces(duplicateCount);
                            duplicateCount += 1;
                        }
                        seen.add(module.description.hashCode());
                    }
                    for (Question question : module.getQuestions()) {
                        questionIds.add(question.id);
                        if (question.description != null && question.description.length() > 0) {
                            if (seen.contains(question.description.hashCode())) {
                                question.description += makeSpaces(duplicateCount);
                                duplicateCount += 1;
                            }
                            seen.add(question.description.hashCode());
                        }
                        if (question.answer_explanation != null && question.answer_explanation.length() > 0) {
                            if (seen.contains(question.answer_explanation.hashCode())) {
                                question.answer_explanation += makeSpaces(duplicateCount);
                                duplicateCount += 1;
                            }
                            seen.add(question.answer_explanation.hashCode());
                        }
                    }
                }
                // Question ids are stored in module order, the same order in which the pager's
                // positions are looked up through getQuestionIdAt.
                QuizStateMachine.setQuestionIds(questionIds);
                try {
                    Logger.logDebug(Logger.getCallerLocation(),"Waiting on WebView cache");
                    // Waits for the evaluate permit and 50 load permits, the same counts released
                    // at the end.
                    WebViewCache.evaluatePermits.acquire();
                    WebViewCache.loadPermits.acquire(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.logDebug(Logger.getCallerLocation(),"WebView Cache lock fail");
                    return;
                }
                Logger.logDebug(Logger.getCallerLocation(),"WebView Cache load complete");

                final TabLayout tabLayout = (TabLayout) findViewById(R.id.previous_quiz_tab_layout);
                Logger.logDebug(Logger.getCallerLocation(),"Setting up modules and tabs");
                int tabIndex = 0;
                // Tabs are numbered from 1 in module order.
                for(QuestionModule m:modules){
                    m.setupTabs(++tabIndex, tabLayout);
                }
                // Question numbers are collected in the same module and question order as the ids
                // above.
                ArrayList<String> answerTexts = new ArrayList<>();
                for(QuestionModule m:modules){
                    for (Question question:m.questions){
                        answerTexts.add(question.questionNumber);
                    }
                }
                QuizStateMachine.setAnswerTexts(answerTexts);
                // Called from this worker thread; setupQuizPager posts its view changes to the UI
                // thread.
                setupQuizPager(tabLayout);

                // Returns exactly the permits taken above, so later users of the cache can acquire
                // them.
                WebViewCache.evaluatePermits.release();
                WebViewCache.loadPermits.release(50);
                Logger.logDebug(Logger.getCallerLocation(),"Quiz interface ready!");
                // Ending the loading state on the UI thread hides the bar and lets back press
                // finish the activity.
                PreviousQuizActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                });
            }
        })).start();
    }
}
