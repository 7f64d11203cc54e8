/*
 * On the broadcast it receives, stores the current time in milliseconds through
 * PrefUtils.setTimeChanged and logs a critical TIMECHANGE event with an empty message.
 * DownloadQuizTask later copies that stored time onto each downloaded quiz.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;

import java.util.Calendar;

public class TimeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // the time was set
        PrefUtils.setTimeChanged(Calendar.getInstance().getTime().getTime());

        QuizLogger.LogEntry logEntry = new QuizLogger.LogEntry("", QuizLogger.LogEntry.Severity.CRITICAL, QuizLogger.LogEntry.EventType.TIMECHANGE);
        QuizLogger.log(logEntry);
    }
}
