package com.lorretix.cse.arkenstone.safe_beta.course;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Foreground service started by CourseListActivity for courses whose code starts with "QT". It keeps
 * the attendance reminder (id 15632) in the notification bar and sets one alarm to
 * ScheduleAlarmForCourse at the start of every upcoming class slot of those courses, carrying the
 * course code in COURSE_NAME_EXTRA.
 */
public class AlarmNotifierForegroundService extends Service {
    public static final int NOTIFICATION_ID = 15632;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An empty course name gives the generic reminder notification.
        String courseName = intent == null ? null : intent.getStringExtra(ScheduleAlarmForCourse.COURSE_NAME_EXTRA);
        if (courseName == null)
            courseName = "";
        startForeground(NOTIFICATION_ID, ScheduleAlarmForCourse.buildAlarmNotification(this, courseName));
        scheduleCourseAlarms();
        return START_STICKY;
    }

    /**
     * Request codes are numbered from 0 on every call, so a new call replaces the alarms of the
     * previous one.
     */
    void scheduleCourseAlarms() {
        ArrayList<AttendanceResponse.Course> courses = PrefUtils.getCourseItemsDetail();
        if (courses == null)
            return;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Date now = new Date();
        int requestCode = 0;
        for (AttendanceResponse.Course course : courses) {
            if (!course.getCode().startsWith("QT"))
                continue;
            for (AttendanceResponse.TimeSlot slot : course.getAllSlots()) {
                // Seconds until the slot starts; 0 or less once it has started.
                long secondsToStart = slot.secondsUntil(now);
                if (secondsToStart <= 0)
                    continue;
                Intent alarmIntent = new Intent(this, ScheduleAlarmForCourse.class);
                alarmIntent.putExtra(ScheduleAlarmForCourse.COURSE_NAME_EXTRA, course.getCode());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode++, alarmIntent, flags);
                alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTime() + secondsToStart * 1000, pendingIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
