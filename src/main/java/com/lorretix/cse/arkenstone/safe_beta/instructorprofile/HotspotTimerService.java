/*
 * Runs a foreground countdown for a hotspot-based attendance session, showing the time left as the
 * title of one notification and passing each tick to a static listener. onCreate builds that
 * notification, registers a receiver for hotspot state broadcasts and starts in the foreground.
 * onStartCommand then starts a one-second CountDownTimer from the "timeLeft" extra. When the
 * countdown ends, it asks the shared hotspot manager to stop the hotspot and posts a delayed
 * reminder. The hotspotOn flag links the receiver and that reminder: seeing the hotspot leave the
 * enabled state marks attendance complete and cancels the reminder.
 */
package com.lorretix.cse.arkenstone.safe_beta.instructorprofile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.concurrent.TimeUnit;

public class HotspotTimerService extends Service {

    // Static Members
    static TimeListener listener=null;


    // Members

    NotificationCompat.Builder notificationBuilder;
    /**
     * Built in onCreate to open EntryActivity; put back on the notification when attendance
     * completes, replacing any tethering-screen intent set by the reminder.
     */
    PendingIntent contentIntent;
    Handler handler = new Handler();

    // Constants
    int notificationId = 786;
    /**
     * Must match the channel created in ensureNotificationChannel, because the builder in onCreate
     * posts to this id.
     */
    String hotspotChannelId = "HOTSPOT_TIMER_NOTIFICATION_CHANNEL_ID";
    int alertNotificationId = 786;
    String tetherChannelId = "TETHER_SCREEN_NOTIFICATION_CHANNEL_ID";

    /**
     * Null until the countdown finishes; kept so the receiver can remove the posted reminder once
     * the hotspot is seen turning off.
     */
    Runnable turnOffHotspotTask;

    /**
     * Runs after the builder exists but before startForeground, since on API 26 and later the
     * notification needs its channel to exist. Creating a channel with an id that already exists
     * adds no second channel. Any exception is only logged, and startForeground still runs.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return; // not applicable
        }
        try {
            // Low importance and no sound keep the once-per-second title updates quiet.
            NotificationChannel hotspotTimerChannel = new NotificationChannel(hotspotChannelId, "Hotspot Timer", NotificationManager.IMPORTANCE_LOW);
            hotspotTimerChannel.setDescription("This channel is required to see hotspot timer");
            hotspotTimerChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(hotspotTimerChannel);
        } catch (Exception e) {
            Logger.logDebug(Logger.getCallerLocation(), "Not able to create channel in hotspot service" + e.toString());
        }

    }

    /**
     * Kept in a static field, so it gets ticks from whichever instance is counting down until
     * another listener replaces it.
     */
    public static void setListener(TimeListener listener) {
        HotspotTimerService.listener = listener;
    }

    /**
     * Posts a check ten seconds after stopHotspot was requested. If no broadcast has cleared
     * hotspotOn by then, the notification becomes a dismissable prompt whose tap opens the system
     * tethering settings screen.
     */
    public void scheduleTurnOffReminder() {
        turnOffHotspotTask = new Runnable() {
            @Override
            public void run() {
                if (hotspotOn) {
                    Intent tetherIntent = new Intent(Intent.ACTION_MAIN, null);
                    tetherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                    tetherIntent.setComponent(cn);
                    tetherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent tetherContentIntent;
                    // From Android 12 (S) a PendingIntent must declare its mutability; before
                    // that, 0 is passed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        tetherContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, tetherIntent, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        tetherContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, tetherIntent, 0);
                    }
                    // Uses the same builder and notification id, so this replaces the countdown
                    // notification instead of adding a second one.
                    notificationBuilder.setContentIntent(tetherContentIntent);
                    notificationBuilder.setContentText("Not able to turn off hotspot. Touch to got to hotspot screen");
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.build();
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        };
        handler.postDelayed(turnOffHotspotTask, 10000);  // A bad hack. The turn off should be detected on fly. Can not be trusted
    }

    /**
     * Notifies the listener first, then rewrites the notification title as hours:minutes:seconds.
     * For example, 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, which
     * shows as "01:02:05".
     */
    public void updateRemainingTime(long milliseconds) {
        if (listener != null) {
            listener.onTimeUpdate(milliseconds);
        }

        String hms = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationBuilder.setContentTitle(hms);
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    CountDownTimer countDownTimer = null;
    boolean hotspotOn = false;
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action string is matched as a literal.
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // 13 is the "hotspot enabled" state
                int newState = intent.getIntExtra("wifi_state", 0);
                // A state other than 13 counts only after 13 has been seen. The flag is reset
                // afterwards, so further non-enabled broadcasts do not repeat the completion
                // steps.
                if (newState == 13) {
                    hotspotOn = true;
                } else if (hotspotOn) {
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationBuilder.setContentText("Attendance Complete");
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                    notificationBuilder.build();
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    // Tells the profile screen that its attendance start is no longer active.
                    InstructorProfileActivity.setStartAttendanceDone(false);
                    // The reminder exists only after the countdown finished, so the hotspot may be
                    // turned off before there is anything to cancel.
                    if (turnOffHotspotTask != null) {
                        handler.removeCallbacks(turnOffHotspotTask);
                    }
                    hotspotOn = false;

                }

            }

        }
    };

    public interface TimeListener {
        public void onTimeUpdate(long milliseconds);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Flags start EntryActivity in a fresh task, clearing any existing one, when the
        // notification is tapped.
        Intent openProfileIntent = new Intent(this, EntryActivity.class);
        openProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, openProfileIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, openProfileIntent, 0);
        }
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Unregistered in onDestroy.
        registerReceiver(wifiStateReceiver, filter);
        notificationBuilder = new NotificationCompat.Builder(this, hotspotChannelId)
                .setSmallIcon(R.mipmap.ic_safe_icon_br)
                .setContentTitle("00:00")
                .setContentIntent(contentIntent)
                .setContentText("Time remaining for attendance")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true);
        ensureNotificationChannel();
        // Every later notify call uses this same id, so each update replaces the foreground
        // notification.
        startForeground(notificationId, notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With the -1 default, no countdown starts: the notification stays at "00:00" and only the
        // hotspot receiver acts.
        long initialTime = intent.getLongExtra("timeLeft", -1);
        if (initialTime != -1) {
            // Ticks every 1000 ms. onTick receives the milliseconds left, which drive the title
            // and the listener.
            countDownTimer = new CountDownTimer(initialTime, 1000) {
                @Override
                public void onTick(long milliseconds) {
                    updateRemainingTime(milliseconds);

                }

                @Override
                public void onFinish() {
                    Logger.logDebug(Logger.getCallerLocation(), "Countdown complete");
                    // Forces "00:00", since the last onTick can arrive with up to a second still
                    // left.
                    updateRemainingTime(0);
                    // Dereferences the static hotspotManager, so InstructorProfileActivity must
                    // have set it by the time the countdown ends.
                    InstructorProfileActivity.hotspotManager.stopHotspot(getApplicationContext());
                    scheduleTurnOffReminder();

                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // One try covers every step. If any step throws, for example cancel when no timer was
        // started, the steps after it are skipped, but super.onDestroy still runs.
        try {

            unregisterReceiver(wifiStateReceiver);
            countDownTimer.cancel();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clearing the ongoing flag and reposting under the same id lets the user swipe away
            // the last notification.
            notificationBuilder.setOngoing(false);
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception e) {
            Logger.logDebug(Logger.getCallerLocation(), "Hotspot Service did not exit gracefully " + e.toString());
        }

        super.onDestroy();

    }
}
