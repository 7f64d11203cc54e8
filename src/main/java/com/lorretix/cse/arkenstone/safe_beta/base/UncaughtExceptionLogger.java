/*
 * Records a crash before the process goes down. It logs the exception through QuizStateMachine and
 * copies every stored preference into Crashlytics custom keys. It then passes the exception to the
 * handler it wrapped, so the usual crash handling still happens.
 */
package com.lorretix.cse.arkenstone.safe_beta.base;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.Map;

public class UncaughtExceptionLogger implements UncaughtExceptionHandler {

	/**
	 * The default handler that was in place before this one; it is called last.
	 */
	private final UncaughtExceptionHandler defaultHandler;

	public UncaughtExceptionLogger(UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String report = Log.getStackTraceString(e);
		String time_of_crash = new Date(System.currentTimeMillis()).toString();
		String reason = e.getMessage();

		FirebaseCrashlytics firebaseCrashReporter = FirebaseCrashlytics.getInstance();
		QuizStateMachine.logException(e);
		// Each preference becomes a custom key. If a value's toString fails, for example because
		// the value is null, the key is recorded as the string "null" and the loop carries on.
		for (Map.Entry<String, ?> pref: PrefUtils.getAllPrefs().entrySet()) {
			try {
				Log.d("map values", pref.getKey());
				firebaseCrashReporter.setCustomKey(pref.getKey(), pref.getValue().toString());
			} catch (Exception e1) {
				firebaseCrashReporter.setCustomKey(pref.getKey(),"null");
			}
		}
		defaultHandler.uncaughtException(t, e);
	}
}
