/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field, gives it to the helper classes that need one, and registers a receiver for
 * connectivity and Bluetooth state changes. It then builds the job queue, writes the first log
 * line and installs the crash logger, in that order. Other code reaches the context, the job
 * manager and the default shared preferences through static getters; getAppContext and
 * getJobManager return null until onCreate has run.
 */
package com.lorretix.cse.arkenstone.safe_beta.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.GcmJobService;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.utils.listeners.ConnectivityListener;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

import java.lang.Thread.UncaughtExceptionHandler;

public class SafeApplication extends MultiDexApplication {
	/**
	 * Built once in setupJobManager and null before onCreate.
	 */
	private static JobManager jobManager;
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Assigned first, so getAppContext already returns this application to any code reached
		// from the later steps.
		appContext = this;
		initDependencies();
		setupJobManager();
		QuizStateMachine.logInfo("******************************Creating application********************************");
		setupCrashHandler();
	}

	/**
	 * Hands the application context to each helper that keeps one. It then registers a
	 * ConnectivityListener; no reference to the receiver is kept, so it stays registered for the
	 * life of the application.
	 */
	private void initDependencies() {
		AppUtils.setAppContext(this);
		Logger.init(this);
		QuizStateMachine.setAppContext(this);
		NetworkUtils.init(this);
		PhoneLogManager.init(this);
		// Connectivity and Bluetooth state broadcasts reach only receivers registered at run time.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(new ConnectivityListener(), filter);
	}

	public static synchronized Context getAppContext() {
		return appContext;
	}

	public static JobManager getJobManager() {
		return jobManager;
	}

	/**
	 * Wraps whatever default handler is present in an UncaughtExceptionLogger, which logs and then
	 * forwards to it. The instanceof check keeps the logger from being wrapped in a second logger
	 * if this runs again.
	 */
	private void setupCrashHandler() {
		UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(currentHandler instanceof UncaughtExceptionLogger)) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(currentHandler));
		}
	}

	/**
	 * Builds the job queue with between one and three consumers. The GCM scheduler backed by
	 * GcmJobService is attached only when Google Play Services reports SUCCESS; otherwise the
	 * configuration is built without a scheduler.
	 */
	private void setupJobManager() {
		Configuration.Builder configurationBuilder = new Configuration.Builder(this).minConsumerCount(1)
				.maxConsumerCount(3);

		// use the GCM based scheduler only when Google Play Services is available
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			configurationBuilder.scheduler(GcmJobSchedulerService.createSchedulerFor(this, GcmJobService.class), false);
		}

		Configuration configuration = configurationBuilder.build();
		jobManager = new JobManager(configuration);
	}

	/**
	 * Reads the default SharedPreferences of the stored application context, so it depends on
	 * onCreate having set appContext.
	 */
	public static synchronized SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
}
