/*
 * Runs as a foreground service for the length of a quiz, watching whether the quiz screen keeps
 * focus and logging device conditions through QuizLogger. A bound client sends numbered messages
 * through the Messenger: 3 marks focus lost and shows a notification and a full-screen overlay
 * with a countdown, 4 removes them and logs how long focus was away, and 1 and 2 reset the
 * counters. Most state is static, so the alert flags, the countdown budget and the timers are
 * shared across instances and persist between messages. onCreate must build the overlay and the
 * alert countdown before any focus message arrives. It also starts a 5-second call-state timer
 * and, when the active network is Wi-Fi, a 2-minute timer for network scans and for permission,
 * VPN, root and location checks.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.network.JsonCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.utils.listeners.CallListener;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;
import com.scottyab.rootbeer.RootBeer;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QuizMonitorService extends Service {
    /**
     * Set by the constructor the first time an instance is created; later instances leave it
     * pointing at the first one.
     */
    public static QuizMonitorService instance;

    /**
     * Set true in onCreate after startForeground and false in onDestroy; isServiceRunning reports
     * it.
     */
    private static boolean serviceRunning = false;
    /**
     * True from showAlertOverlay until removeAlertView or onDestroy clears it; while true, message
     * 3 and showAlertOverlay do nothing.
     */
    private static boolean alertShowing = false;
    /**
     * One-shot skip flag: whichever of onCreate or showAlertOverlay sees it true resets it to
     * false and returns early.
     */
    public static boolean suppressAlert=false;
    /**
     * Seconds left in the alert countdown, shared across interruptions and reset to
     * alertDurationSeconds only by messages 1 and 2.
     */
    private static long remainingSeconds;
    /**
     * Elapsed-realtime milliseconds when focus was lost, or -1 when no loss is pending;
     * recordFocusRegained uses -1 to ignore an unmatched message 4.
     */
    private static long focusLostTime = -1L;
    /**
     * Length of the alert countdown, and the split between a WARNING and a CRITICAL out-of-focus
     * log entry.
     */
    private static long alertDurationSeconds = 10;
    /**
     * Running total of whole seconds out of focus, added to by recordFocusRegained and cleared
     * only by message 2.
     */
    private static long totalUnfocusedSeconds = 0;
    /**
     * Counts message-3 events that actually raised an alert; cleared by messages 1 and 2.
     */
    private static int interruptCount = 0;
    /**
     * Runs mainTimerTask every 5 s; replaced on each startMainTimer call.
     */
    private static Timer mainTimer;
    private static TimerTask mainTimerTask;
    /**
     * Runs wifiScanTask and permissionCheckTask; created only when the active network is Wi-Fi at
     * startup.
     */
    private static Timer wifiTimer;
    private static TimerTask wifiScanTask;
    private static TimerTask permissionCheckTask;

    /**
     * Holds the last out-of-focus notification; cancelNotification uses it being non-null to
     * decide whether notification 64 was ever posted.
     */
    static Notification notification;
    static NotificationManager notificationManager;
    private static WindowManager windowManager;
    WifiManager wifiManager;

    public QuizMonitorService() {
        if (instance == null) {
            this.instance = this;
        }
    }

    /**
     * Inflated once by createOverlay and reused for every alert; it is added to and removed from
     * the window manager rather than rebuilt.
     */
    private static View overlayView;
    private static WindowManager.LayoutParams overlayParams;
    TextView timerText, detailsText;
    /**
     * Built by createAlertCountdown; showAlertOverlay starts it, while removeAlertView and
     * showReturnCountdown cancel it.
     */
    private static CountDownTimer alertCountdown;
    /**
     * Null until the user taps the overlay; reset to null by showAlertOverlay and onDestroy, so
     * each alert runs at most one return countdown.
     */
    private static CountDownTimer returnCountdown;
    Group initGroup;
    Group exitGroup;
    Button exitQuizButton;
    Button confirmExitButton;
    Button backToQuizButton;
    String defaultAlertMessage = "This event is reported to Instructor!";
    /**
     * Clients bound through onBind send their what-codes here. The no-argument Handler uses the
     * looper of the thread that creates the service, so messages are handled on that thread.
     */
    final Messenger messenger = new Messenger(new MessageHandler());

    /**
     * Back button on the exit-confirmation screen: returns the overlay to its first panel.
     */
    private void showInitGroup(View view) {
        exitGroup.setVisibility(View.GONE);
        initGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the confirm/back panel in place of the alert panel when the exit-quiz button is
     * pressed.
     */
    private void showExitGroup(View view) {
        initGroup.setVisibility(View.GONE);
        exitGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches focus events: 1 is a light reset, 2 a full reset that also tears down the alert,
     * 3 means focus lost and 4 means focus regained.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {


            Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "Handling Message: " + message.what);
            boolean attendanceButtonPressed, attendanceStatus, isRestrictRevisit;
            switch (message.what) {
                // Resets the counters and the countdown budget, but unlike message 2 keeps
                // totalUnfocusedSeconds and leaves any alert on screen.
                case 1:
                    interruptCount = 0;
                    focusLostTime = -1L;
                    remainingSeconds = alertDurationSeconds;
                    break;

                // Full reset: clears the alert UI and every counter, including the cumulative
                // unfocused time.
                case 2:
                    clearAttendanceFlag();
                    cancelNotification();
                    removeAlertView();
                    focusLostTime = -1L;
                    interruptCount = 0;
                    totalUnfocusedSeconds = 0;
                    remainingSeconds = alertDurationSeconds;
                    break;
                case 3:
                    Log.d("out of focus","inside out of focus");
                     attendanceButtonPressed=isAttendanceButtonPressed();
                     attendanceStatus=isAttendanceStatus();
                     isRestrictRevisit=isRestrictRevisit();
                     // The condition reduces to attendanceStatus || !attendanceButtonPressed, so
                     // the alert is skipped only when the attendance button was pressed and the
                     // attendance status is still false. Example: pressed=true, status=false gives
                     // no alert; pressed=true, status=true gives an alert.
                     if(attendanceStatus||(!attendanceStatus&&!attendanceButtonPressed)) {
                         // Returns from handleMessage, not just the switch, so a repeated loss
                         // while the overlay is up neither restarts the timing nor raises
                         // interruptCount.
                         if (alertShowing) return;
                         // The order matters: the loss time is recorded before the overlay shows,
                         // and interruptCount rises only after the alert has been raised.
                         markFocusLost();
                         showOutOfFocusNotification();
                         showAlertOverlay();
                         interruptCount++;
                     }
                    break;
                case 4:

                    Log.d("in focus","inside in focus");
                    // Clearing the attendance flag here means a later focus loss is no longer
                    // exempted by a pressed attendance button.
                    clearAttendanceFlag();
                    cancelNotification();
                    removeAlertView();
                    // Logs the interval only if message 3 recorded a loss time; otherwise it
                    // returns at once.
                    recordFocusRegained();
                    break;

                default:
                    super.handleMessage(message);
            }
            Log.d("QuizMonitorService", "Message Handled");
        }
    }



    /**
     * Alert button handler: brings QuizActivity forward through the shared pending intent, then
     * swaps the alert countdown for the return countdown.
     */
    private void onAlertButtonClick(View view) {
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "On Click alert button");
        PendingIntent resultPendingIntent = createAlertPendingIntent();
        try {
            // Perform the operation associated with our resultPendingIntent
            resultPendingIntent.send();
            showReturnCountdown();
        } catch (PendingIntent.CanceledException canceledException) {
            canceledException.printStackTrace();
        }
    }

    /**
     * Each touch anywhere on the overlay does the same as the alert button. Returning true
     * consumes the event, and performClick is called so click-based accessibility handling still
     * runs.
     */
    private boolean onOverlayTouch(View view, MotionEvent motionEvent) {
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "On touch overlay");

        PendingIntent resultPendingIntent = createAlertPendingIntent();
        try {
            // Perform the operation associated with our resultPendingIntent
            resultPendingIntent.send();
            showReturnCountdown();
        } catch (PendingIntent.CanceledException canceledException) {
            canceledException.printStackTrace();
        }
        view.performClick();
        return true;
    }

    /**
     * Needs createAlertCountdown and createOverlay to have run, since it cancels alertCountdown
     * and writes to the overlay text views.
     */
    public void showReturnCountdown(){
        alertCountdown.cancel();
        // On the first tap after an alert a 10 s countdown starts. Further taps only append the
        // reassurance line, and the endsWith check keeps it from being appended twice.
        if (returnCountdown == null) {
            detailsText.setText("Sending back to Quiz ...");
            returnCountdown = new CountDownTimer(10 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "OnTick in dusra timer");
                    String text = String.format(Locale.getDefault(), "00:%02d sec", millisUntilFinished / 1000);
                    timerText.setText(text);
                }

                // When the return countdown finishes, the focus-regained message has not removed
                // the overlay, so the user is told to use the foreground notification instead.
                public void onFinish() {
                    timerText.setText("00:00 sec");
                    detailsText.setText("Sending back to Quiz failed. Kindly open the Notification drawer and click on notification with title \"Quiz in Progress\" to go back to quiz.");
                }
            }.start();
        }
        else{
            if(!detailsText.getText().toString().endsWith("Keep Calm and trust SAFE"))
                detailsText.append("\n" + "Keep Calm and trust SAFE");
        }
    }

    /**
     * Builds the persistent foreground notification whose tap reopens QuizActivity.
     */
    private Notification buildForegroundNotification() {
        PendingIntent resultPendingIntent = createAlertPendingIntent();

        Notification notification = (Notification) new Notification.Builder(this)
                .setContentTitle("Quiz in Progress")
                .setContentText("Do not leave app till quiz is finished")
                .setSmallIcon(R.drawable.fab_add)
                .setContentIntent(resultPendingIntent)
                .setTicker("Quiz in progress")
                .build();


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        // On Android 8+, a notification needs a channel. The channel created here with high
        // importance is the one showOutOfFocusNotification also posts to, so the foreground
        // notification must be built first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "safe_notification_channel_id";
            String description = "SAFENotificationChannel";
            // Looks the channel up first, so repeated service starts reuse the existing channel
            // instead of recreating it.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(name);
            if (mChannel == null) {
                mChannel = new NotificationChannel(name, "Quiz Monitoring", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(description);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);
            }
            Notification.Builder mBuilder = new Notification.Builder(this ,"safe_notification_channel_id");
            mBuilder.setContentTitle("Quiz in Progress");
            mBuilder.setContentText("Do not leave app till quiz is finished");
            mBuilder.setSmallIcon(R.drawable.fab_add);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setTicker("Quiz in progress");
            notification = mBuilder.build();
        }
        else{
            // Below Android 8 there are no channels, so the compat builder is used without a
            // channel id.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle("Quiz in Progress")
                            .setContentText("Do not leave app till quiz is finished")
                            .setSmallIcon(R.drawable.fab_add);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setTicker("Quiz in progress");
            notification = mBuilder.build();
        }

        return notification;
    }

    /**
     * True if either the GPS or the network location provider is on; any exception from the lookup
     * yields false.
     */
    private boolean isLocationEnabled() {
        boolean providersEnabled = false;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providersEnabled = true;
            }
        } catch (Exception e) {

        }
        return providersEnabled;
    }

    /**
     * Mirrors LocalVPNService.isRunning(); permissionCheckTask logs a CRITICAL entry whenever this
     * returns false.
     */
    private boolean isVpnConnected() {
        boolean vpnStatus = true;
        if (LocalVPNService.isRunning()) {
            vpnStatus = true;
        } else {
            vpnStatus = false;
        }
        return vpnStatus;
    }


    /**
     * Returns the true if the service is running else false
     */
    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * The alertShowing check keeps removeView from being called on a view that is not attached.
     * Note that alertShowing becomes true even when security is disabled and the view was never
     * added. In that case removeView throws and the exception is logged, but alertShowing has
     * already been cleared.
     */
    public void removeAlertView() {
        // Fetches the window manager again rather than relying on the static one, which may not
        // yet have been set.
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "removeAlert");

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            // remove the view from window manager
            if (overlayView != null && windowManager != null && alertShowing) {
                alertShowing = false;
                alertCountdown.cancel();
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            Logger.logException(Logger.getCallerLocation(), e);
            e.printStackTrace();
        }

    }

    /**
     * Closes the interval opened by markFocusLost and logs it, using whole seconds and integer
     * division.
     */
    public void recordFocusRegained() {
        // Returning if no unfocusedLostTime was recorded.
        if (focusLostTime < 0) return;
        else {
            long focusRegainedTime = SystemClock.elapsedRealtime();
            // Example: lost at 100000 ms, regained at 112500 ms gives 12 s. That is added to the
            // total, and since 12 > 10 the entry is CRITICAL.
            long durationNotInFocus = (focusRegainedTime - focusLostTime) / 1000;
            focusLostTime = -1;
            totalUnfocusedSeconds += durationNotInFocus;
            // Loggin value as critical if the app was out of focus long time.
            if (durationNotInFocus <= alertDurationSeconds) {
                QuizLogger.log(new QuizLogger.LogEntry(
                        "Dur=" + totalUnfocusedSeconds,
                        QuizLogger.LogEntry.Severity.WARNING,
                        QuizLogger.LogEntry.EventType.OOF,
                        "App was not focused for " + durationNotInFocus + " seconds! (Total time : " + totalUnfocusedSeconds + "sec) (Interrupt Count :" + interruptCount + ")",
                        true));
            } else {
                QuizLogger.log(new QuizLogger.LogEntry(
                        "Dur=" + totalUnfocusedSeconds, QuizLogger.LogEntry.Severity.CRITICAL,
                        QuizLogger.LogEntry.EventType.OOF,
                        "App was not focused for " + durationNotInFocus + " seconds! (Total time : " + totalUnfocusedSeconds + "sec) (Interrupt Count :" + interruptCount + ")",
                        true));
            }
        }
    }

    /**
     * Resets the attendance-button preference, which the message-3 check reads, using apply so the
     * write is asynchronous.
     */
    void clearAttendanceFlag() {
        final SharedPreferences prefs = getSharedPreferences("application", 0);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("ATTENDANCE_BUTTON_PRESSED", false);
        edit.apply();
        // Asks the quiz activity to refresh its attendance display only when the stored attendance
        // status is true.
        if(isAttendanceStatus())
        QuizState.getQuizActivity().refreshAttendance();
    }

    /**
     * Method to call Java WiFi handler to scan and save WiFi connections around.
     */
    public void uploadNetworkData() {
        // This code needs to run on Main thread.
        // So lets post this runnable to the handler attached to Main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Timer threads call this method too, so the scan is always posted to the main looper
        // whatever the calling thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // On success the request object, not the result, is passed to the Wi-Fi scan
                // logger; errors are ignored.
                NetworkUtils.scanWifi(new JsonCallback() {
                    @Override
                    public void onJsonResult(JSONObject requestObject, JSONObject result) {
                        NetworkUtils.logWifiScan(requestObject);
                    }

                    @Override
                    public void onError(int httpStatusCode, String errorMessage) {

                    }
                });
            }
        });
    }


    /**
     * Shows the red alert overlay and starts the countdown; called from message 3 after
     * markFocusLost.
     */
    void showAlertOverlay() {
        if (alertShowing) return;
        // A pending suppression swallows exactly one alert and is cleared, so the next focus loss
        // alerts normally.
        if(suppressAlert){
            suppressAlert=false;
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        try {
            // Resets the overlay to its first panel and makes it visible again, undoing an earlier
            // exit panel or a hide by the confirm-exit button.
            exitGroup.setVisibility(View.GONE);
            initGroup.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            // Dropping the old return countdown lets the next tap start a fresh 10 s return
            // countdown.
            if(returnCountdown!=null){
                returnCountdown.cancel();
                returnCountdown=null;
            }
            // remainingSeconds is not refilled here, so the budget carries over. Example: leaving
            // for 4 ticks leaves 6, and the next loss counts down from 6. Once it reaches 0, later
            // alerts only show the default message.
            if (remainingSeconds > 0) {
                detailsText.setText(R.string.alert_detail_msg);
            } else {
                detailsText.setText(defaultAlertMessage);
                timerText.setText("00:00 sec");
            }

            // The current quiz tells whether security is enabled or disabled.
            if(QuizState.getOfflineQuiz().isSecurityEnabled()) {
                // Add the view to the window.
                windowManager.addView(overlayView, overlayParams);
            }
            else{
                // When the quiz has security disabled, the overlay is never attached; the attempt
                // is only logged.
                QuizLogger.log(new QuizLogger.LogEntry("User tried to leave security disabled quiz", QuizLogger.LogEntry.Severity.INFO));
            }
        }
        catch(Exception e){
            // Any failure to attach the overlay, including a missing draw-over-apps permission,
            // lands here and is logged as CRITICAL.
            QuizLogger.log(new QuizLogger.LogEntry("Overlay permission missing. THis is bad. Student can cheat.", QuizLogger.LogEntry.Severity.CRITICAL));

            e.printStackTrace();
        }
        // The countdown restarts on every alert while budget remains; onTick decrements the shared
        // remainingSeconds.
        if (remainingSeconds > 0) {
            Logger.logDebug(Logger.getCallerLocation(), "countdown timer stared");
            alertCountdown.start();
        }
        // Set outside the try, so it becomes true even when attaching failed or was skipped;
        // messages 3 are then ignored until a message 4 or 2.
        alertShowing = true;
    }

    /**
     * Posts notification id 64 on the channel created by buildForegroundNotification; each call
     * replaces the previous one with the same id.
     */
    void showOutOfFocusNotification() {
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "showOutOfFocusNotification");
        // Ongoing, so the user cannot swipe it away; cancelNotification removes it when focus
        // returns or on a full reset.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "safe_notification_channel_id")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("You Left Quiz App!")
                .setContentText("You should not leave Quiz App while quiz is progressing! This event will be reported!")
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("You should not leave Quiz App while quiz is progressing! This event will be reported!"))
                .setOngoing(true);

        PendingIntent resultPendingIntent = createAlertPendingIntent();

        builder.setContentIntent(resultPendingIntent);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notification = builder.build();
        // Id 64 is distinct from the foreground notification id 1337, so cancelling it leaves the
        // foreground notification in place.
        notificationManager.notify(64, notification);
    }



    /**
     * Restarts the call-state timer, first cancelling any existing one.
     */
    public void startMainTimer() {
        if (mainTimer != null) {
            Logger.logDebug(Logger.getCallerLocation(), "From timer null stop");
            stopMainTimer();
        }
        Logger.logDebug(Logger.getCallerLocation(), "Timer started!");
        mainTimer = new Timer();

        // A TimerTask cannot be scheduled again once its Timer is cancelled, so fresh tasks are
        // built each time; this also supplies the tasks startWifiTimer schedules.
        initTimerTasks();
        // First run after 5 s, then every 5 s, on the Timer's own background thread.
        mainTimer.schedule(mainTimerTask, 5000, 5000);
    }

    /**
     * Schedules tasks created by initTimerTasks, so startMainTimer must have run first, as it does
     * in onCreate.
     */
    public void startWifiTimer() {
        if (wifiTimer != null) {
            Logger.logDebug(Logger.getCallerLocation(), "From timer null stop");
            stopWifiTimer();
        }
        Logger.logDebug(Logger.getCallerLocation(), "Timer wifi started!");
        wifiTimer = new Timer();
        // The Wi-Fi scan runs immediately and then every 2 minutes.
        wifiTimer.schedule(wifiScanTask, 0, 120000);
        // The permission and device checks start 20 s later and then run every 2 minutes, offset
        // from the scans.
        wifiTimer.schedule(permissionCheckTask, 20000, 120000);
    }

    /**
     * Does nothing when no Wi-Fi timer exists; otherwise it cancels the timer and uploads one last
     * scan.
     */
    public void stopWifiTimer() {
        if (wifiTimer != null) {
            wifiTimer.cancel();
            wifiTimer = null;
            Logger.logDebug(Logger.getCallerLocation(), "TimerWifi stopped!");
            // Uploading network data once more when the timer stops.
            uploadNetworkData();
        }
    }

    public void stopMainTimer() {
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
            Logger.logDebug(Logger.getCallerLocation(), "Timer stopped!");
        }
    }


    /**
     * Removes existing notification.
     */
    public void cancelNotification() {
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "cancel notification");
        // Only cancels after showOutOfFocusNotification has stored a notification; the foreground
        // notification is held in a local and does not count.
        if (notification != null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(64);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger, so all four focus messages go
        // to MessageHandler.
        return messenger.getBinder();
    }

    /**
     * Order matters here: the overlay must exist before createAlertCountdown and any message 3,
     * because both use its views. The receiver is registered last, so it is not registered after
     * an exception before that point or after the early return caused by suppressAlert;
     * onDestroy ignores the failed unregisterReceiver then.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try{
            // The one-shot suppression here skips the whole startup, including startForeground and
            // serviceRunning, not just an alert.
            if(suppressAlert){
                suppressAlert=false;
                return;
            }
        startForeground(1337, buildForegroundNotification());
        serviceRunning = true;
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "Service Started");
        QuizLogger.log(new QuizLogger.LogEntry("QMS started", QuizLogger.LogEntry.Severity.INFO));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // uploading network info after service is started.
        uploadNetworkData();

        createOverlay();
        createAlertCountdown(alertDurationSeconds);
        startMainTimer();
        // start wifi timer if a wifi network is active.
        NetworkInfo network = NetworkUtils.getActiveNetworkInfo2();
        // The Wi-Fi timer is started only if the network active at startup is connected Wi-Fi; a
        // later switch to Wi-Fi does not start it.
        if(network!=null && network.isConnected()){
            if(network.getType() == ConnectivityManager.TYPE_WIFI) {
                startWifiTimer();
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The receiver is registered only for hotspot state and battery broadcasts.
        registerReceiver(stateReceiver, filter);
        }
        catch(Exception e){
            // On any startup failure, cancelAll also removes the foreground notification if it was
            // already posted.
            Log.e("QuizMonitorService","Exeception whlie starting QMS " + e.getMessage());
            e.printStackTrace();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        // serviceRunning is cleared first so callers stop treating the service as active while
        // teardown proceeds.
        super.onDestroy();
        serviceRunning = false;
        // Must run before alertShowing is forced false below, because removeAlertView only removes
        // the view while the flag is still true.
        removeAlertView();
        if (returnCountdown != null) {
            returnCountdown.cancel();
            returnCountdown = null;
        }
        alertShowing=false;
        try {
            // Fails with IllegalArgumentException if onCreate returned or threw before
            // registering; that case is only logged.
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.logException(Logger.getCallerLocation(), e);
        }
        QuizLogger.log(new QuizLogger.LogEntry("QMS stopped", QuizLogger.LogEntry.Severity.INFO));
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "Service stopped!");
        // The main timer is stopped after logging; stopping the Wi-Fi timer also triggers a final
        // network upload.
        stopMainTimer();
        stopWifiTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Inflates the overlay, looks up its views and wires its buttons; every other UI method
     * assumes this has already run.
     */
    void createOverlay() {
        // Initiate view from flater
        overlayView = LayoutInflater.from(this).inflate(R.layout.alert_overlay, null);

        // Layout params for adding this view to window manager
        int flagType;
        // Android 8+ requires TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flagType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            flagType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Full-screen and not focusable, so it takes no key focus while still receiving touches
        // through its listeners.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                flagType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Anchored at the top-left and shifted down by 100 px.
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = 0;
        overlayParams.y = 100;

        Button alertButton = overlayView.findViewById(R.id.alert_button);
        initGroup =  overlayView.findViewById(R.id.init_group);
        exitGroup =  overlayView.findViewById(R.id.exit_group);
        timerText = overlayView.findViewById(R.id.alert_timer);
        detailsText = overlayView.findViewById(R.id.alert_details);
        exitQuizButton = overlayView.findViewById(R.id.exit_quiz);
        confirmExitButton = overlayView.findViewById(R.id.bt_confrim_exit_quiz);
        backToQuizButton = overlayView.findViewById(R.id.bt_back_exit_quiz);

        exitGroup.setVisibility(View.GONE);
        initGroup.setVisibility(View.VISIBLE);

        exitQuizButton.setOnClickListener(v1 -> showExitGroup(v1));
        // Confirm-exit ends the quiz through the activity. With no activity the code throws on
        // purpose, so both that case and a failing exitQuiz end in the catch, which only hides the
        // overlay.
        confirmExitButton.setOnClickListener(v2 -> {

            try {
                if (QuizState.getQuizActivity() == null) {
                    QuizLogger.log(new QuizLogger.LogEntry("Quiz activity destroyed after coming to red screen " , QuizLogger.LogEntry.Severity.CRITICAL));
             throw new Exception("Quiz activity null");

                }
                else
                    QuizState.getQuizActivity().exitQuiz();
            }catch (Exception e){
             // The view is hidden but stays attached and alertShowing stays true, so later focus
             // losses are ignored until a message 4 or 2.
             overlayView.setVisibility(View.GONE);
                QuizLogger.log(new QuizLogger.LogEntry("Quiz exited from red screen" , QuizLogger.LogEntry.Severity.CRITICAL));

            }
        });
        backToQuizButton.setOnClickListener(v3 -> showInitGroup(v3));

        // The button and the touch listener both lead to the same relaunch-and-return-countdown
        // path.
        alertButton.setOnClickListener(v -> onAlertButtonClick(v));
        // Code to make this overlay clickable with parent activity inactive.
        overlayView.setOnTouchListener((view, motionEvent) -> onOverlayTouch(view, motionEvent));

    }

    /**
     * The CountDownTimer only sets the pace here. The displayed value comes from remainingSeconds,
     * which is decremented after it is compared. Example: with 10 s, ticks show 9, 8, …. When the
     * value passes 0 it becomes -1, which triggers onFinish and cancel. The tick then returns,
     * keeping the text onFinish wrote.
     */
    void createAlertCountdown(long seconds) {
        alertCountdown = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "OnTick");
                if (remainingSeconds-- <= 0) {
                    onFinish();
                    cancel();
                    return;
                }
                String text = String.format(Locale.getDefault(), "00:%02d sec", remainingSeconds);
                timerText.setText(text);
                detailsText.setText(R.string.alert_detail_msg);
            }

            // Setting remainingSeconds to 0 makes later alerts take the no-budget path in
            // showAlertOverlay, showing the default message without restarting the countdown.
            public void onFinish() {
                Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizMonitorService", "OnFinish");
                timerText.setText("00:00 sec");
                QuizLogger.log(new QuizLogger.LogEntry("Ignored " + alertDurationSeconds + " second dont leave quiz warning.(Interrupt Count :" + interruptCount + ")", QuizLogger.LogEntry.Severity.CRITICAL));
                detailsText.setText(defaultAlertMessage);
                remainingSeconds = 0L;
            }
        };
    }

    /**
     * Every caller gets the same pending intent (request code 0 with FLAG_UPDATE_CURRENT), which
     * opens QuizActivity.
     */
    public PendingIntent createAlertPendingIntent() {
        Intent resultIntent = new Intent(SafeApplication.getAppContext(), QuizActivity.class);

        // A new-task flag is needed because the intent is started from outside an activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //NOTE: Android 12 and above must specify PendingIntent flags
            resultPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
             /* for all below android 12 */
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return resultPendingIntent;
    }

    /**
     * Uses elapsedRealtime, which counts through sleep and is unaffected by clock changes, so the
     * difference in recordFocusRegained is the real time away.
     */
    void markFocusLost() {
        focusLostTime = SystemClock.elapsedRealtime();
    }


    /**
     * Creates the three tasks shared by both timers; called by startMainTimer before scheduling.
     */
    public void initTimerTasks() {
        mainTimerTask = new TimerTask() { // TimerTask is an abstract class implementing Runnable
            @Override
            public void run() {
                        // Every 5 s, call state 1 is logged as a ringing event and state 2 as an
                        // accepted call; each poll during a call adds another CRITICAL entry.
                        if(CallListener.getCallState()==1){
                            QuizLogger.log(new QuizLogger.LogEntry("",
                                    QuizLogger.LogEntry.Severity.CRITICAL,
                                    QuizLogger.LogEntry.EventType.PCR,
                                    "Phone is ringing",
                                    true));
                        }else if(CallListener.getCallState()==2){
                            QuizLogger.log(new QuizLogger.LogEntry("",
                                    QuizLogger.LogEntry.Severity.CRITICAL,
                                    QuizLogger.LogEntry.EventType.PCA,
                                    "Phone call in progress (Call accepted)",
                                    true));

                        }
                    }

        };

        // Runs on the Wi-Fi timer thread; uploadNetworkData moves the actual scan onto the main
        // thread.
        wifiScanTask = new TimerTask() { // TimerTask is an abstract class implementing Runnable
            @Override
            public void run() {
                // upload wifi details event time shedule.
                uploadNetworkData();
            }

        };
        permissionCheckTask = new TimerTask() { // TimerTask is an abstract class implementing Runnable
            @Override
            public void run() {
                // Each check sits in its own try, so a failure in one still lets the VPN,
                // permission, root and location checks after it run.
                try {
                    // Overlay permission is checked against the current quiz activity and only on
                    // API 23+; a missing activity ends up in the catch.
                    if (Build.VERSION.SDK_INT >= 23) {
                        boolean hasPermission = PermissionUtils.hasOverlayPermission(QuizState.getQuizActivity());
                        if (!hasPermission) {
                            QuizLogger.log(new QuizLogger.LogEntry("Overlay permission missing.", QuizLogger.LogEntry.Severity.CRITICAL));
                        }
                    }
                }catch(Exception e){
                    QuizLogger.log(new QuizLogger.LogEntry("Exception whlie fetching overlay permission", QuizLogger.LogEntry.Severity.CRITICAL));
                }

                if(!isVpnConnected()){
                    // log vpn disconnected
                    QuizLogger.log(new QuizLogger.LogEntry("VPN turned off." , QuizLogger.LogEntry.Severity.CRITICAL));
                }


                // Any of the three runtime permissions found denied gets its own CRITICAL entry on
                // each 2-minute pass.
                try {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                        // log missing phone state permission
                        QuizLogger.log(new QuizLogger.LogEntry("Read phone state permission not present." , QuizLogger.LogEntry.Severity.CRITICAL));
                    }

                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        QuizLogger.log(new QuizLogger.LogEntry("Camera permission not present." , QuizLogger.LogEntry.Severity.CRITICAL));
                    }
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        QuizLogger.log(new QuizLogger.LogEntry("Location permission not present." , QuizLogger.LogEntry.Severity.CRITICAL));
                    }
                } catch (Exception e) {
                    QuizLogger.log(new QuizLogger.LogEntry("Exception while fetching permission." , QuizLogger.LogEntry.Severity.CRITICAL));
                }

                // Runs each RootBeer check, collects the results into a map keyed by check name,
                // and serialises the map to JSON with Gson.
                try {
                    RootBeer rootBeer = new RootBeer(getApplicationContext());
                    Map<String, Boolean> rootDeatils = new HashMap<>();
                    rootDeatils.put("detectRootManagementApps", rootBeer.detectRootManagementApps());
                    rootDeatils.put("detectPotentiallyDangerousApps",  rootBeer.detectPotentiallyDangerousApps());
                    rootDeatils.put("checkForBinary(su)" , rootBeer.checkForBinary("su"));
                    rootDeatils.put("checkForBinary(busybox)" , rootBeer.checkForBinary("busybox"));
                    rootDeatils.put("checkForDangerousProps" , rootBeer.checkForDangerousProps());
                    rootDeatils.put("checkForRWPaths" , rootBeer.checkForRWPaths());
                    rootDeatils.put("detectTestKeys" , rootBeer.detectTestKeys());
                    rootDeatils.put("checkSuExists" , rootBeer.checkSuExists());
                    rootDeatils.put("checkForRootNative" , rootBeer.checkForRootNative());
                    rootDeatils.put("checkForMagiskBinary" , rootBeer.checkForMagiskBinary());

                    // The results are not shown. They are logged as the root check summary.
                    String rootDetailsString = new Gson().toJson(rootDeatils);
                    QuizLogger.log(new QuizLogger.LogEntry(rootDetailsString, QuizLogger.LogEntry.Severity.INFO));
                } catch (Exception e) {
                    Logger.logDebug( "QuizMonitorRoot", "some problem in fetching rooting info" + e.getMessage());
                    QuizLogger.log(new QuizLogger.LogEntry("Not able to fetch phone rooted information", QuizLogger.LogEntry.Severity.CRITICAL));

                }

                // A disabled location service is only INFO, since it affects scans rather than the
                // quiz itself.
                try {
                    if (!isLocationEnabled()) {
                        QuizLogger.log(new QuizLogger.LogEntry("GPS turned off, might not get wifi scans" , QuizLogger.LogEntry.Severity.INFO));

                    }
                } catch (Exception e) {
                    Logger.logDebug( "QuizMonitorGPS",  "some problem in fetching gps " + e.getMessage());
                    QuizLogger.log(new QuizLogger.LogEntry("Not able to GPS information" , QuizLogger.LogEntry.Severity.CRITICAL));
                }

            }
        };
    }

    /**
     * Reads the flag that clearAttendanceFlag resets; false when it was never stored.
     */
    boolean isAttendanceButtonPressed() {
        final SharedPreferences prefs = getSharedPreferences("application", 0);
        return prefs.getBoolean("ATTENDANCE_BUTTON_PRESSED", false);
    }

    /**
     * Attendance status as stored in the shared "application" preferences; false when it was never
     * stored.
     */
    boolean isAttendanceStatus() {
        final SharedPreferences prefs = getSharedPreferences("application", 0);
        return prefs.getBoolean("ATTENDANCE_STATUS", false);
    }

    boolean isRestrictRevisit()
    {
        final SharedPreferences prefs = getSharedPreferences("application", 0);
        return prefs.getBoolean("RESTRICT_REVISIT", false);
    }
    /**
     * A subclass of BroadcastReceiver to receive any broadcasted events
     * app wants to listen to.
     */

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A single receiver checks the action of each broadcast against each branch in turn.
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("wifi_state", 0);
                // The value 13 is logged as hotspot on; any other value, including the default 0
                // when the extra is missing, is logged as off.
                if (state == 13) {
                    QuizLogger.log(new QuizLogger.LogEntry("Mobile hotspot turned on" , QuizLogger.LogEntry.Severity.WARNING));
                } else {
                    QuizLogger.log(new QuizLogger.LogEntry("Mobile hotspot turned off", QuizLogger.LogEntry.Severity.INFO));
                }
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 4 of scale 100 gives 0.04, which is CRITICAL; 8 gives 0.08, a
                // WARNING; 10 or more logs nothing.
                float batteryPct = level / (float) scale;
                if (batteryPct < 0.05) {
                    QuizLogger.log(new QuizLogger.LogEntry("Extremely low battery , Battery : "+Float.toString(batteryPct), QuizLogger.LogEntry.Severity.CRITICAL));
                } else if (batteryPct < 0.10) {
                    QuizLogger.log(new QuizLogger.LogEntry("Warning battery level , Battery : "+Float.toString(batteryPct), QuizLogger.LogEntry.Severity.WARNING));
                }
            }

            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)){
                List<ScanResult> scanResults = wifiManager.getScanResults();
                // Keyed by BSSID, so a repeated BSSID keeps only the SSID seen last.
                Map<String, String> apDetails = new HashMap<>();
                for(ScanResult result : scanResults){
                    apDetails.put(result.BSSID, result.SSID);
                }
                NetworkUtils.logWifiScan(new JSONObject(apDetails));
            }
        }
    };

}
