/*
 * Keeps a quiz countdown on Android's CountDownTimer and broadcasts the remaining time once a
 * second. It sends -1 for a quiz with no end time and 0 at expiry. onStartCommand seeds the timer
 * from the offline quiz's cached end time. When none is cached, it uses the intent's timeLeft
 * extra and asks the server one second later. The authenticate reply reaches onStatusResult, which
 * restarts the timer from the server's rem_time plus any time granted earlier, and retries after
 * 45 seconds on failure. Bound clients adjust the running timer through Messenger messages. In
 * time-bound mode each expiry moves the quiz to its next page with that page's own limit.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import static com.lorretix.cse.arkenstone.safe_beta.prefs.Logger.getCallerLocation;
import static com.lorretix.cse.arkenstone.safe_beta.prefs.Logger.logDebug;
import static com.lorretix.cse.arkenstone.safe_beta.prefs.Logger.logDebugWithTag;
import static com.lorretix.cse.arkenstone.safe_beta.prefs.Logger.logError;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger.log;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState.getOfflineQuiz;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState.getOfflineQuizName;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState.getQuizActivity;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState.getQuizId;
import static com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState.getQuizSession;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger.LogEntry;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that runs the quiz countdown and broadcasts the remaining milliseconds on the
 * "com.lorretix.cse.arkenstone.quiz_countdown_br" action; it also polls the server for the
 * authoritative remaining time.
 */
public class QuizCountdownService extends Service implements StatusCallback {

    /**
     * Remaining time in milliseconds from the starting intent's timeLeft extra, or -1 when the
     * extra is missing.
     */
    long timeLeft;
    /**
     * While this is false, every tick below one minute restarts the display refresh; onCreate
     * resets it to false.
     */
    boolean alertSent;
    /**
     * Repeating 500 ms timer that refreshes the quiz screen's timer display; it is null when
     * stopped.
     */
    Timer uiTimer;
    TimerTask uiTask;
    /**
     * One-shot timer for the next authenticate request. scheduleAuthentication cancels and
     * replaces it, so at most one request is waiting on it.
     */
    Timer authTimer;
    String quizUuid;

    Handler handler;


    /**
     * A single intent is reused for every broadcast, and each send overwrites its
     * reflect_timer_changes and countdown extras.
     */
    Intent broadcastIntent =new Intent("com.lorretix.cse.arkenstone.quiz_countdown_br");
    /**
     * Stored in remainingMillis once the countdown has finished.
     */
    long expiredMarker=-2;
    /**
     * Marks a quiz without an end time, both as a timer length and as the broadcast countdown
     * value.
     */
    long noTimeMarker=-1;



    CountDownTimer countDownTimer= null;
    /**
     * Milliseconds left at the latest tick. It starts at -1 and becomes -2 at expiry, and while it
     * is not above zero setRemainingTime and addTime do nothing.
     */
    long remainingMillis =-1;
    /**
     * Sent with each broadcast. It turns false after a start from the intent's default time and
     * back to true once a cached or server time is in use.
     */
    boolean reflectTimerChanges=true;
    /**
     * Total time granted through addTime, added to each later server time so a resync keeps the
     * grant. For example, a 5000 grant and rem_time "120" restart the timer at 125000 ms.
     */
    int extraOffset=0;

    int lastSetTime=0;
    /**
     * Bound clients send their Messages through this Messenger, which hands them to
     * CountdownMessageHandler.
     */
    final Messenger messenger = new Messenger(new CountdownMessageHandler());

    /**
     * Dispatches client messages by what: 5 replaces the remaining time with the Integer in obj,
     * and 1 adds that Integer to it. If obj holds anything but an Integer, the cast throws.
     */
    class CountdownMessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            logDebugWithTag( getCallerLocation(), "QuizCountdownService","Handling Message: " + message.what);
            Log.d("timebound", "Before switch"+message.what);
            switch (message.what) {
                // The value goes to setRemainingTime, which passes it unchanged to startTimer as
                // milliseconds.
                case 5:
                    int time = (int) message.obj;
                    Log.d("timebound", "QuizCoundDown"+time);
                    setRemainingTime(time);
                    break;
                case 1:
                    int extraTime = (int) message.obj;
                    addTime(extraTime);
                    break;
                default:
                    super.handleMessage(message);
            }
            Log.d("QuizCountdownService", "Message Handled");
        }
    }
    /**
     * Handles the authenticate result. A 200 body that holds rem_time restarts the timer, and a
     * 200 without it changes nothing. Any other code, or no code, schedules another try in 45
     * seconds.
     */
    @Override
    public void onStatusResult(String name, String result, Integer responseCode) {
        if(responseCode!=null)
        {
            // request successful
            if(responseCode==200){
                Gson mapper=new Gson();
                // Gson turns the body into a map of plain values. rem_time must arrive as a JSON
                // string for the String cast below, and is_started and is_finished must be JSON
                // booleans.
                Map<String,Object> response=(Map<String,Object>) mapper.fromJson(result,new TypeToken<Map<String,Object>>(){}.getType());
                if(response.containsKey("rem_time")){
                    try{
                        String timeRemaining=(String)response.get("rem_time");
                        // A missing or non-boolean flag throws here and lands in the catch,
                        // leaving the timer as it was.
                        boolean isReady=(boolean)response.get("is_started");
                        boolean isSelected=(boolean)response.get("is_finished");
                        getOfflineQuiz().setReady(isReady);
                        getOfflineQuiz().setSelected(isSelected);
                        if(isSelected==true)
                        {
                            log(new LogEntry("User started quiz after it was over. This should be noted", LogEntry.Severity.CRITICAL));
                        }
                        if(isReady==false)
                        {
                            log(new LogEntry("User started quiz before instructor pressed start", LogEntry.Severity.INFO));
                        }
                        // rem_time is in seconds. For example, "90" stores 90000 ms on the offline
                        // quiz and, with 5000 granted through addTime, starts a 95000 ms timer.
                        int remainingTime=Integer.parseInt(timeRemaining);
                        // Set before startTimer so the new timer's broadcasts already carry true.
                        reflectTimerChanges = true;
                        getOfflineQuiz().setEndTimeRemaining(remainingTime * 1000);

                        startTimer(remainingTime * 1000+ extraOffset);
                        log(new LogEntry("Fetched quiz remaining time.",LogEntry.Severity.INFO));
                    }
                    catch(Exception e) {
                        logError(getCallerLocation(),"ERROW WHILE REINITIALIZING TIMER" +e.getMessage());
                    }

                }
            }
            else{
                log(new LogEntry("Not able to fetch quiz remaining time.",LogEntry.Severity.CRITICAL));
                logError(getCallerLocation(),"Error while fetching time RC- "+responseCode.toString());
                // The retry goes back through scheduleAuthentication, so a failing server is
                // polled every 45 seconds until a 200 arrives.
                scheduleAuthentication(45);
            }

        }
        else {
            log(new LogEntry("Not able to fetch quiz remaining time.",LogEntry.Severity.CRITICAL));
            logError(getCallerLocation(),"Error while fetching time RC null ");
            scheduleAuthentication(45);
        }
    }




    /**
     * Replaces the countdown with secs, which startTimer reads as milliseconds. It is ignored
     * before the first tick and after expiry, when remainingMillis is not above zero.
     */
    public  void setRemainingTime(int secs){


        Log.d("countdown","instant time remaining is "+ remainingMillis);

        Log.d("countdown","changing time to  "+ secs);
        if(remainingMillis >0)
        {
            // change the time remaining for the countdown timer
            stopUiUpdates();
            Log.d("timebound", "alert timer stopped");
            startTimer(secs);
            Log.d("timebound", "reintialze timer successfull");
            lastSetTime=secs;
        }
    }
    /**
     * Lengthens the running countdown by secs, read as milliseconds, from the last tick's value;
     * for example, 30000 left plus 5000 restarts at 35000. The grant is also kept in extraOffset
     * for later server syncs.
     */
    public void addTime(int secs){
        if(remainingMillis >0)
        {
            // add 'secs' to the countdown timer
            stopUiUpdates();
            startTimer(remainingMillis +secs);
            extraOffset+=secs;
        }
    }

    // timeRemaining is in milliseconds
   public void startTimer(long timeRemaining){
        // cancel previous timer
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        Log.d("timebound", "change4 time"+timeRemaining);
        logDebug(getCallerLocation(), "Starting quiz timer: " + timeRemaining / 1000+" seconds");
        // A length of -1 sends one broadcast with -1 as an int extra and starts no timer, while
        // tick broadcasts carry a long.
        if(timeRemaining==noTimeMarker)
        {
            logDebug(getCallerLocation(),"Looks like a quiz with no end time!");
            broadcastIntent.putExtra("reflect_timer_changes", reflectTimerChanges);
            broadcastIntent.putExtra("countdown", (int) noTimeMarker);
            sendBroadcast(broadcastIntent);
            return;
        }

        Log.d("timebound", "change5 time"+timeRemaining);
        countDownTimer=  new CountDownTimer(timeRemaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Kept so setRemainingTime and addTime can tell a running countdown from one that
                // has not ticked yet or has ended.
                remainingMillis=millisUntilFinished;
                broadcastIntent.putExtra("reflect_timer_changes", reflectTimerChanges);
                broadcastIntent.putExtra("countdown", millisUntilFinished);
                sendBroadcast(broadcastIntent);

                // Under one minute left, the screen's timer display starts refreshing every 500
                // ms.
                if(!alertSent && millisUntilFinished < 60000) {
                    startUiUpdates();
                }
            }

            @Override
            public void onFinish() {

                // Both flags come from the "application" preferences. Only when both are true does
                // expiry advance to the next page instead of ending the quiz.
                SharedPreferences sharedPreferences=getQuizActivity().getSharedPreferences("application", 0);
                boolean revisitAllowed=sharedPreferences.getBoolean("RESTRICT_REVISIT", /** DEFAULT VALUE */ false);

                SharedPreferences sharedPref =getQuizActivity().getSharedPreferences("application", 0);
                Boolean timebound=sharedPref.getBoolean("TIME_BOUND", /** DEFAULT VALUE */ false);


                if (revisitAllowed == true && timebound == true) {
                    // reinitialze the timer with next element in time-bound array


                    int totalquestion;
                    totalquestion = getQuizSession().pageCount;

                    int currentquestion = getQuizActivity().controller.getCurrentPage();
                    // Pages are numbered from zero. With pageCount 5, expiry on page 3 moves to
                    // page 4, and expiry on page 4 ends the quiz.
                    if (currentquestion < (totalquestion - 1)) {
                        currentquestion = currentquestion + 1;


                           // The next page's limit is in seconds and is converted to milliseconds.
                           // It takes effect only if remainingMillis still holds a positive value
                           // from an earlier tick.
                           int time = QuizStateMachine.getTimeBound(currentquestion );
                           setRemainingTime(time * 1000);
                           getQuizActivity().controller.setCurrentPage(currentquestion);
                           log(new LogEntry("Qz=" + getQuizId(), LogEntry.Severity.INFO, LogEntry.EventType.NEXTBTN));

                       }
                    else{
                        // The last page has run out, so the countdown is marked expired and 0 is
                        // broadcast as a long.
                        remainingMillis =expiredMarker;
                        logDebug(getCallerLocation(), "Countdown complete");
                        Log.d("complete", "change 77time"+timeRemaining);

                        broadcastIntent.putExtra("reflect_timer_changes", reflectTimerChanges);
                        broadcastIntent.putExtra("countdown", (long)0);
                        sendBroadcast(broadcastIntent);


                    }

                }


                else {
                    // Outside time-bound mode, expiry ends the quiz with a 0 broadcast.
                    remainingMillis = expiredMarker;
                    logDebug(getCallerLocation(), "Countdown complete");

                    broadcastIntent.putExtra("reflect_timer_changes", reflectTimerChanges);
                    broadcastIntent.putExtra("countdown", (long) 0);
                    sendBroadcast(broadcastIntent);
                }

            }
        }.start();
    }


    /**
     * Schedules one authenticate request after period seconds, cancelling any pending one. The
     * reply arrives in onStatusResult because this service is passed as the callback.
     */
    public void scheduleAuthentication(long period){
                if(authTimer != null) {
                    authTimer.cancel();
                }
                Timer timer = new Timer();
                authTimer = timer;
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        String url=String.format(AppConstants.getApiUrl()+"quiz/%s/authenticate/", quizUuid);
                        String method ="AUTH_POST";
                        new HttpClient.ServerRequestTask().execute(url,QuizCountdownService.this,null,method,null,getOfflineQuizName());
                    }
                };
                // period is in seconds, so 45 delays the request by 45000 ms.
                timer.schedule(task, period*1000);
    }

    /**
     * Starts refreshing the quiz screen's timer display at once and then every 500 ms, after
     * stopping any refresh already running.
     */
    public void startUiUpdates() {
        if(uiTimer != null) {
            stopUiUpdates();
        }
        uiTask = new TimerTask() {
            @Override
            public void run() {
                if(getQuizActivity() != null) {
                    getQuizActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity is checked again on the UI thread because it can go
                            // away between posting and running.
                            if (getQuizActivity() != null) {
                                getQuizActivity().updateTimerDisplay();
                            }
                        }
                    });
                }
            }
        };
        uiTimer = new Timer();
        uiTimer.schedule(uiTask, 0, 500);
    }

    /**
     * Cancels the refresh timer and clears the field, so startUiUpdates and this method can be
     * called repeatedly.
     */
    public void stopUiUpdates() {
        if(uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns the Messenger's binder, so clients reach the service through messages.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alertSent = false;
    }

    @Override
    public void onDestroy() {
        // Stops the countdown, the display refresh and any pending authenticate request so no
        // timer outlives the service.
        if(countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;
        logDebug(getCallerLocation(), "Timer cancelled");
        stopUiUpdates();
        if(authTimer != null) {
            authTimer.cancel();
            authTimer = null;
        }
        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_REDELIVER_INTENT, so if the process is killed the system
        // restarts the service with the same intent.
        super.onStartCommand(intent, flags, startId);
        try {
            OfflineQuizItem offlineQuiz = getOfflineQuiz();
            // Without an offline quiz, no timer is started.
            if(offlineQuiz == null)
            {
                QuizLogger.log(new LogEntry("OfflineQuizItem is null", LogEntry.Severity.DEBUG_PHONE));
                return START_REDELIVER_INTENT;
            }

            handler=new Handler();
            // timeLeft is in milliseconds; a missing extra gives -1, which startTimer treats as a
            // quiz with no end time.
            timeLeft=intent.getLongExtra("timeLeft",-1);
            long instantTimerRemaining=offlineQuiz.getRemainingEndTime();
            Log.d("from countdown service ",""+ instantTimerRemaining);

            quizUuid=intent.getStringExtra("quiz_uuid");
            // -1 means no end time is cached, so the timer runs on the intent's time and the
            // server is asked for the real time one second later.
            if(instantTimerRemaining==noTimeMarker) {
                // start timer with default time
                Log.d("instant","instant time is - and default time is "+ timeLeft);
                startTimer(timeLeft);
                // This is set after startTimer, so a no-end-time broadcast sent inside it still
                // carries the earlier value.
                reflectTimerChanges=false;
                scheduleAuthentication(1);
            }
            else{
                // fetch remaining time from offilne item
                if(offlineQuiz.isReady()==false)
                {
                    log(new LogEntry("User started quiz before instructor pressed start", LogEntry.Severity.INFO));
                }
                if(offlineQuiz.isSelected()==true)
                {
                    log(new LogEntry("User started quiz after it was over. This should be noted", LogEntry.Severity.CRITICAL));
                }
                log(new LogEntry("Fetched quiz remaining time.",LogEntry.Severity.INFO));
                if(getOfflineQuiz().isSelected()==true)
                {
                    log(new LogEntry("User started quiz after it was over. This should be noted", LogEntry.Severity.CRITICAL));
                }
                log(new LogEntry("Fetched quiz remaining time.",LogEntry.Severity.INFO));
                // start timer with fetched time
                Log.d("instanttt","instant time is - and default time is "+ instantTimerRemaining);
                // The cached value is used as milliseconds, and no server fetch is scheduled on
                // this path.
                startTimer(instantTimerRemaining);
                reflectTimerChanges=true;

            }
        }
       catch(Exception e)
       {
           // Any failure while starting is shown to the user as a toast.
           Toast.makeText(getApplicationContext(),"Countodown Timer failed "+e.getMessage(),
                    Toast.LENGTH_LONG).show();
       }
        return START_REDELIVER_INTENT;
    }


    @Override
    public TimeTracker getTracker() {
        return null;
    }
}
