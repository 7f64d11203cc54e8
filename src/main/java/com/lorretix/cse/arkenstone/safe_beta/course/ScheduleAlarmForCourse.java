/*
 * Decides when an alarm fires whether to remind the current user about attendance for a course,
 * and posts at most one such notification at a time. onReceive reads the course name extra and
 * asks AttendanceManager how long it has been since the user last marked attendance for that
 * course. It stops on zero. Otherwise buildAlarmNotification picks an ongoing reminder for an
 * empty name or a tappable attendance prompt for a non-empty one. Both kinds go out under the
 * fixed NOTIFICATION_ID, which cancelAlarmNotification also uses.
 */
package com.lorretix.cse.arkenstone.safe_beta.course;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorretix.cse.arkenstone.safe_beta.attendancemodule.AttendanceManager;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class ScheduleAlarmForCourse extends BroadcastReceiver
{
    public static String COURSE_NAME_EXTRA = "course_name";
    public static String NOTIFICATION_ID_EXTRA = "notification-id";
    public static String NOTIFICATION_EXTRA = "notification";
    /**
     * The single id under which every notification from this class is posted, looked up and
     * cancelled.
     */
    public static int NOTIFICATION_ID = 12986;

    public static Notification buildAlarmNotification(Context context, String courseMarkedFor)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // An empty course name selects the generic ongoing reminder, and any other name gets the
        // attendance prompt titled with that name.
        if(courseMarkedFor.length() == 0)
            notification = buildReminderNotification(context);
        else
            notification = buildAttendanceNotification(context, courseMarkedFor);
        // Channels exist only from API 26. The id "10001" created here is the one both builders
        // pass to setChannelId, so their notifications use this high-importance channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int channlId = 10001;
            CharSequence name = "About attendance reminders";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channlId+"", name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        return notification;
    }

    /**
     * Both notification kinds share NOTIFICATION_ID, so this removes whichever one is showing.
     */
    public static void cancelAlarmNotification(Context context)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private static Notification buildAttendanceNotification(Context context, String courseMarked)
    {
        // Tapping the notification, or its action button, which reuses the same PendingIntent,
        // opens CourseListActivity with the course name in the MARK_ATTENDANCE extra.
        Intent CourseListActivityIntent = new Intent(context, CourseListActivity.class);
        CourseListActivityIntent.putExtra("MARK_ATTENDANCE", courseMarked);
        PendingIntent contentIntent = null;
        // The request code differs from the reminder's, so the two PendingIntents for this
        // activity stay separate. FLAG_CANCEL_CURRENT replaces an earlier one with the same code,
        // so the newest course name is delivered.
        int requestID = 1234423;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added only
        // on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, requestID, CourseListActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
            contentIntent = PendingIntent.getActivity(context, requestID, CourseListActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                .setContentTitle("Attendance " + courseMarked)
                .setContentText("Reminder for marking attendance. Turn on location to mark attendance")
                .setSmallIcon(R.drawable.attendance_icon_unisex)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(R.drawable.attendance_icon_unisex, "Mark Attendance",
                contentIntent)
                .setChannelId("10001");

        return mBuilder.build();
    }

    private static Notification buildReminderNotification(Context context)
    {
        Intent CourseListActivityIntent = new Intent(context, CourseListActivity.class);
        PendingIntent contentIntent = null;
        int requestID = 113000;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, requestID, CourseListActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
            contentIntent = PendingIntent.getActivity(context, requestID, CourseListActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Being ongoing and not auto-cancelled, this reminder cannot be swiped away and stays
        // until cancelAlarmNotification removes it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                .setContentTitle("Reminder For Attendance")
                .setContentText("Do not remove this from notification. It will help you to mark attendance on time.")
                .setSmallIcon(R.drawable.circle_white)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setChannelId("10001");

        return mBuilder.build();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(">>>>>>>>>>>>", "Alarm fired");
        //If attendance was already marked, then don't ask again
        String courseName = intent.getStringExtra(COURSE_NAME_EXTRA);
        // Only an exact zero returns early. Any other value, a negative one included, goes on to
        // post a notification.
        long minutes = AttendanceManager.minutesSinceLastAttendance(OfflineQuizStore.getCurrentUser().getUserId(), courseName);
        if (minutes == 0) {
            return;
        }
        Notification notification = buildAlarmNotification(context, courseName);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = new StatusBarNotification[0];
        boolean notificationFound = false;
        // getActiveNotifications exists only from API 23. Below that the array stays empty, so
        // notify always runs and replaces any notification with the same id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activeNotifications = mNotificationManager.getActiveNotifications();
        for (StatusBarNotification notif : activeNotifications)
        {
            // Matching is by id alone, so a visible reminder also blocks an attendance prompt and
            // the other way round.
            if (notif.getId() == NOTIFICATION_ID) {
                notificationFound = true;
                break;
            }
        }
        if (!notificationFound)
            mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
