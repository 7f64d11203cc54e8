/*
 * Runs one quiz session on the device: it fetches or parses the quiz, starts the countdown
 * service, and then builds the tabbed question pager. init stores the activity and quiz id in
 * static fields and must run before getInstance returns a controller. fetchQuiz works on an
 * AsyncTask and hands the parsed data to QuizState. clearClipboardAndStart later reads the modules
 * from QuizState on its own thread, waits on the WebViewCache permits and calls setupPager.
 * Per-question time limits reach the bound countdown service as Messenger messages, which are held
 * in pendingMessage until the connection exists.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

public class QuizController {
    /**
     * The single controller, replaced on each init call; it is null until init first runs.
     */
    private static QuizController instance = null;
    private static QuizActivity activity = null;
    private static String quizUuid;
    /**
     * Lets clearClipboardAndStart build the interface once per init; init resets it to false.
     */
    private static Boolean started = false;
    ViewPager.SimpleOnPageChangeListener pageChangeListener;
    CustomViewPager pager;
    Messenger serviceMessenger = null;
    /**
     * Set true as soon as bindService asks for the binding, before any connection exists;
     * serviceMessenger stays null until onServiceConnected runs.
     */
    boolean bound = false;
    /**
     * A message held while the service is not yet connected; onServiceConnected sends it and then
     * clears it.
     */
    private Message pendingMessage = null;
    Messenger messenger = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            serviceMessenger = new Messenger(service);
            // Delivers a message that sendMessage queued before the binding completed; on a
            // RemoteException it stays queued.
            if (pendingMessage != null) {
                try {
                    serviceMessenger.send(pendingMessage);
                    pendingMessage = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceMessenger = null;
        }
    };

    /**
     * Must run before getInstance or any other call; it creates a fresh controller and resets
     * started, so the interface can be built again for the new quiz id.
     */
    public static void init(QuizActivity quizActivity, String uuid) {
        instance = new QuizController();
        activity = quizActivity;
        quizUuid = (String) uuid;
        started = false;
    }

    public static QuizController getInstance() {
        return instance;
    }

    /**
     * Sends a message with what code 5 whose obj is the duration in milliseconds. When the service
     * is not yet bound, it starts the binding and queues the message for onServiceConnected; when
     * it is bound and already connected, it sends the message at once.
     */
    private void sendMessage(int duration) {

        Integer payload = Integer.valueOf(duration);
        Message message = Message.obtain(null, 5, payload);
        if (!bound) {
            ensureBound();
            pendingMessage = message;
        }
        if (bound && serviceMessenger != null) {
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns count spaces; for example, 3 gives three spaces and 0 gives an empty string.
     */
    String spaces(int count) {
        StringBuilder buffer = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            buffer.append(" ");
        }
        return buffer.toString();
    }

    void bindService() {
        Intent intent = new Intent(activity, QuizCountdownService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through serviceConnection.
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Can be called from any thread; the state machine's active section, looked up by the question
     * id at pageIdx, and the pager move together on the UI thread.
     */
    public void setCurrentPage(int pageIdx) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuizStateMachine.setActiveSectionIndex(QuizStateMachine.getQuestionIdAt(pageIdx));
                pager.setCurrentItem(pageIdx);
            }
        });
    }

    void ensureBound() {
        bindService();
    }


    /**
     * Fetches the quiz from the server (or parses the given JSON) and starts the countdown timer.
     */
    @SuppressLint("StaticFieldLeak")
    public void fetchQuiz(String json, long duration) {
        // The task keeps the parsed map in quizData, so onPostExecute can pass it on after
        // doInBackground returns.
        AsyncTask<Void, Void, FetchResult> task = new AsyncTask<Void, Void, FetchResult>() {
            Map<String, Object> quizData;

            @Override
            protected FetchResult doInBackground(Void... voids) {
                // When JSON is given, the network is skipped. A parse failure is only printed and
                // leaves quizData null, which ends with FAILURE below.
                if (json!=null)
                {
                    try {
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        quizData = gson.fromJson(json, collectionType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    QuizLoadingScreen.getInstance().appendDebugLog("Fetching quiz");
                    // Network path: a POST to quiz/<uuid>/fetch/ with no body. Any result other
                    // than a successful 200 ends in FAILURE, after the code is logged and the
                    // response is closed.
                    Response response = com.lorretix.cse.arkenstone.safe_beta.network.HttpClient.postAuthenticated(String.format(AppConstants.getApiUrl() + "quiz/%s/fetch/", quizUuid), null, null);
                    if (response == null || !response.isSuccessful() || response.code() != 200) {
                        if (response == null)
                            QuizLoadingScreen.getInstance()
                                    .appendDebugLog("Response is null");
                        else {
                            QuizLoadingScreen.getInstance()
                                    .appendDebugLog("Response: " + response.code());
                            response.close();
                        }
                        return FetchResult.FAILURE;
                    }

                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    try {
                        // Gson reads JSON numbers in an Object-valued map as Double, which the
                        // straddle_duration cast below relies on.
                        quizData = gson.fromJson(response.body().string(), collectionType);
                    } catch (IOException | JsonSyntaxException e) {
                        QuizLoadingScreen.getInstance()
                                .appendDebugLog("Map deserialization failure");
                        Logger.logError(Logger.getCallerLocation(), "Map deserialization failure");
                        Logger.logException(Logger.getCallerLocation(), e);
                        e.printStackTrace();
                        return FetchResult.FAILURE;
                    }
                }
                // Reached when the given JSON failed to parse or parsed to null, for example the
                // literal text null.
                if (quizData == null) {
                    return FetchResult.FAILURE;
                }
                QuizLoadingScreen.getInstance().appendDebugLog("Retrieved quiz information");
                Date quizStartTime = AppUtils.parseUtcDate((String) quizData.get("start_time"));
                Date currentTime = AppUtils.parseUtcDate((String) quizData.get("current_time"));
                Date quizEndTime = AppUtils.parseUtcDate((String) quizData.get("end_time"));
                // Online quizzes need both server times; offline quizzes go on without them.
                if (!QuizState.isOfflineQuizLoaded() && (currentTime == null || quizStartTime == null)) {
                    Logger.logError(Logger.getCallerLocation(),
                            "Current time or quiz start time is null");
                    return FetchResult.FAILURE;
                } else if (QuizState.isOfflineQuizLoaded() && duration != -1) {
                    Log.d("quizdura", "" + duration);
                    long timeLeft = duration;
                    Intent timerService = new Intent(activity, QuizCountdownService.class);
                    timerService.putExtra("updatedTimeLeft", QuizState.getOfflineQuiz().getRemainingEndTime());
                    timerService.putExtra("timeLeft", timeLeft);
                    timerService.putExtra("quiz_uuid", QuizState.getQuizId());
                    Logger.logDebug(Logger.getCallerLocation(), "Starting timer with " + timeLeft / 1000 + " seconds");
                    activity.startService(timerService);
                } else if (quizEndTime != null && (duration != -1 || !QuizState.isOfflineQuizLoaded())) {
                    long timeLeft = quizEndTime.getTime() - currentTime.getTime();
                    Intent timerService = new Intent(activity, QuizCountdownService.class);
                    timerService.putExtra("timeLeft", timeLeft);
                    timerService.putExtra("quiz_uuid", QuizState.getQuizId());
                    Logger.logDebug(Logger.getCallerLocation(), "Starting timer with " + timeLeft / 1000 + " seconds");
                    activity.startService(timerService);
                } else {
                    Intent timerService = new Intent(activity, QuizCountdownService.class);
                    Logger.logDebug(Logger.getCallerLocation(), "Starting timer without time (infinite quiz)");
                    activity.startService(timerService);
                }

                // A missing value gives 0, and 3.0 becomes 3 through intValue.
                Double tempStraddleDuration = (Double) quizData.get("straddle_duration");
                QuizState.setSelectedQuestionNumber(tempStraddleDuration == null ? 0 : tempStraddleDuration.intValue());
                // Before the start time, the loading countdown runs until the start; for example,
                // a start 60,000 ms after the current time gives 60,000. Otherwise it is a fixed
                // 5000 ms.
                if (!QuizState.isOfflineQuizLoaded() && currentTime.compareTo(quizStartTime) < 0) {
                    QuizLoadingScreen.getInstance().startCountdown(quizStartTime.getTime() - currentTime.getTime());
                } else {
                    QuizLoadingScreen.getInstance().startCountdown(5000);
                }
                // Every successful path returns INSIDE_STRADDLE; this task never returns
                // QUIZ_STARTED or OUTSIDE_STRADDLE.
                return FetchResult.INSIDE_STRADDLE;
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                if (result == FetchResult.FAILURE) {
                    Snackbar.make(activity.findViewById(R.id.quiz_activity), "Quiz fetch failed. Contact instructor.", Snackbar.LENGTH_LONG).show();
                } else if (result == FetchResult.INSIDE_STRADDLE || result == FetchResult.QUIZ_STARTED) {
                    // Parsing into QuizState runs on the thread pool rather than on the UI thread
                    // or the serial executor used by execute.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            QuizState.parseQuizData(quizData);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        task.execute();
    }

    public int getCurrentPage() {
        // Needs setupPager to have run first, because pager is null before then.
        return pager.getCurrentItem();
    }

    /**
     * Any failure, such as no focused activity, is ignored, so calls from page changes do not
     * throw.
     */
    public void hideKeyboard() {
        try {
            View view = QuizState.getQuizActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) SafeApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Attempts to reset the clipboard overwriting its content, then sets up the quiz interface.
     */
    public void clearClipboardAndStart() {
        // Runs off the UI thread because it blocks on the WebViewCache semaphores; the pager's
        // view work goes through runOnUiThread in setupPager.
        Thread clipboard_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                QuizLoadingScreen.getInstance().appendDebugLog("Clearing the clipboard");
                // Only above API 28: it writes 20 short clips, a warning text and one more clip,
                // then clears the primary clip.
                if (android.os.Build.VERSION.SDK_INT > 28) {
                    ClipboardManager clipboard = (ClipboardManager) SafeApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    for (int i = 0; i < 20; i++) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("copied text", " " + i));
                    }
                    clipboard.setPrimaryClip(ClipData.newPlainText("warning", "WARNING! \n Don't try to copy paste else it will get reported to instructor"));
                    clipboard.setPrimaryClip(ClipData.newPlainText("copied text", 20 + ""));
                    clipboard.clearPrimaryClip();
                }
                    QuizLoadingScreen.getInstance().appendDebugLog("Clipboard Cleared");

                QuizLoadingScreen.getInstance().appendDebugLog("Attempting to start quiz interface");
                // started is checked after the clipboard step, so a second call still clears the
                // clipboard but does not build the interface again.
                if (started)
                    return;
                started = true;
                ArrayList<QuestionModule> sections = QuizState.getQuestionModules();
                HashSet<Integer> descriptionHashes = new HashSet<>();
                // One counter serves modules and questions alike, so each repeat gets longer
                // padding than the one before. Matching is by hashCode, and empty descriptions are
                // skipped. Example: three sections described Intro keep Intro, then get one and
                // then two trailing spaces.
                int repeatCount = 1;
                // Pad repeated descriptions with spaces so every description is distinct.
                for (QuestionModule module : sections) {
                    if (module.description.length() > 0) {
                        if (descriptionHashes.contains(module.description.hashCode())) {
                            module.description += spaces(repeatCount);
                            repeatCount++;
                        }
                        descriptionHashes.add(module.description.hashCode());
                    }

                    for (com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question question : module.getQuestions()) {
                        if (question.description.length() > 0) {
                            if (descriptionHashes.contains(question.description.hashCode())) {
                                question.description += spaces(repeatCount);
                                repeatCount++;
                            }
                            descriptionHashes.add(question.description.hashCode());
                        }
                    }
                }

                try {
                    QuizLoadingScreen.getInstance().appendDebugLog("Waiting on WebView cache");
                    // Takes one evaluate permit and 50 load permits, waiting until the WebView
                    // cache has them free, and holds them while the tabs and pager are built. An
                    // interrupt logs the failure and returns with the interface unbuilt.
                    com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache.evaluatePermits.acquire();
                    com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache.loadPermits.acquire(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    QuizLoadingScreen.getInstance().appendDebugLog("WebView Cache lock fail");
                    return;
                }
                QuizLoadingScreen.getInstance().appendDebugLog("WebView Cache load complete");
                TabLayout layout = activity.findViewById(R.id.quiz_tab_layout);


                QuizLoadingScreen.getInstance().appendDebugLog("Setting up modules and tabs");
                int sectionNumber = 0;
                // Sections are numbered from 1 for their tabs.
                for (QuestionModule module : sections) {
                    sectionNumber++;
                    module.setupTabs(sectionNumber, layout);
                }

                setupPager(layout);

                // Gives back the permits in the same counts taken above.
                com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache.evaluatePermits.release();
                com.lorretix.cse.arkenstone.safe_beta.utils.widget.WebViewCache.loadPermits.release(50);
                Logger.logDebug(Logger.getCallerLocation(), "Quiz interface ready!");
                QuizLoadingScreen.getInstance().stopCountdown();
                activity.showQuizUi();
                SharedPreferences sharedpreferences = activity.getSharedPreferences("application", Context.MODE_PRIVATE);
                boolean restrictTimeQuiz = sharedpreferences.getBoolean("RESTRICT_REVISIT", false);
                // The question list is shown only when revisits are allowed and there is more than
                // one section.
                if ((!restrictTimeQuiz) && (QuizState.getQuestionModules().size() > 1)) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.quiz_activity, QuestionListFragment.newInstance(), "freag2");
                    ft.addToBackStack(null);
                    ft.commit();
                }

            }
        });
        clipboard_thread.start();
    }


    /**
     * Setup the pager view.
     */
    public void setupPager(final TabLayout tabLayout) {
        QuizLoadingScreen.getInstance().appendDebugLog("Creating the quiz pager");
        // Reads the view here, on the calling thread; the adapter is attached later inside
        // runOnUiThread.
        pager = activity.findViewById(R.id.quiz_pager);
        SharedPreferences sharedpreferences = activity.getSharedPreferences("application", Context.MODE_PRIVATE);
        boolean restrictTimeQuiz = sharedpreferences.getBoolean("RESTRICT_REVISIT", false);

        // RESTRICT_REVISIT turns off swiping; the tab touch block below closes the other way back.
        if (restrictTimeQuiz)
            pager.setPagingEnabled(false);

        // With no modules, no adapter is set and pageChangeListener stays unset.
        if (QuizState.getQuestionModules().size() == 0)
            return;
        QuizPagerAdapter adapter = new QuizPagerAdapter(activity.getSupportFragmentManager(),
                QuizState.getQuestionModules());

        // QuizState keeps the adapter so the page listener can get fragments by position.
        QuizState.setQuizSession(adapter);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setPagerAdapter(adapter);
                pager.setAdapter(adapter);
                // Keeps one page on each side of the current page alive.
                pager.setOffscreenPageLimit(1);
                if (restrictTimeQuiz) {
                    // Swallow touches on the tabs so questions cannot be revisited.
                    LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
                    // Returning true from each tab's touch listener consumes the event, so tapping
                    // a tab does not switch pages.
                    for (int j = 0; j < tabStrip.getChildCount(); j++) {
                        tabStrip.getChildAt(j).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
                tabLayout.setupWithViewPager(pager);
                pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Each page selection updates the active section and rebuilds the floating
                        // menu for that page's fragment. It loads the fragment's content only
                        // while the quiz is in progress, then hides the menu and the keyboard.
                        QuizStateMachine.setActiveSectionIndex(QuizStateMachine.getQuestionIdAt(position));
                        // Show the correct menu buttons

                        BaseQuestionFragment fragment =
                                ((BaseQuestionFragment) QuizState
                                        .getQuizSession().getItem(position));
                        QuizFloatingMenu menu = QuizFloatingMenu.INSTANCE;

                        menu.closeMenu();
                        fragment.setupFabMenu();
                        if (QuizState.isQuizInProgress()) {
                            fragment.initContent();
                        }
                        menu.hideMenu();
                        QuizController.this.hideKeyboard();
                    }
                };

                pager.addOnPageChangeListener(pageChangeListener);
                // Posted to the pager's queue so it runs after the adapter is attached; the first
                // page does not fire onPageSelected, so it is called by hand for page 0.
                QuizController.this.pager.post(new Runnable() {
                    @Override
                    public void run() {

                        pageChangeListener.onPageSelected(0);
                        SharedPreferences sharedpreferences = QuizState.getQuizActivity().getSharedPreferences("application", Context.MODE_PRIVATE);
                        boolean timeBoundActivityEnabled = sharedpreferences.getBoolean("TIME_BOUND", false);
                        // With both RESTRICT_REVISIT and TIME_BOUND on, the limit in seconds comes
                        // from the first question of the entry at index currentItem in the
                        // session's items.
                        if (restrictTimeQuiz && timeBoundActivityEnabled) {
                            int currentItem = QuizState.getQuizActivity().controller.getCurrentPage();
                            int timeLimit = QuizState.getQuizSession().items.get(currentItem).questions.get(0).time_bound_value;
                            sendTimeLimit(timeLimit);
                        }
                    }
                });
            }
        });
    }

    /**
     * Converts seconds to milliseconds before handing the value to sendMessage; for example, 45
     * gives 45000.
     */
    public void sendTimeLimit(int limit) {

        sendMessage(limit * 1000);
    }


    /**
     * The result of a quiz fetch.
     */
    public enum FetchResult {
        FAILURE,

        QUIZ_STARTED,

        OUTSIDE_STRADDLE,

        INSIDE_STRADDLE
    }
}
