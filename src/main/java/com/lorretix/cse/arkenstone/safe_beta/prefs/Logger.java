/*
 * Sends debug, warning, error and exception messages to logcat and then to logToFile, which is
 * empty, so logcat is the only output. Every method silently drops the message when any argument
 * is null. Callers usually pass getCallerLocation as the tag, which is an empty string unless a
 * logStackTrace frame is on the current stack.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

/**
 * Wrapper over default functionalities of Logging and provides additional functionalities like Caller Location.
 *
 */
public final class Logger {

    private static Logger instance;
    private static Application application;

    private Logger() {
    }

    /**
     * Initialize logger for the application.
     */
    public static void init(Application context) {
        // Only stores the Application, and no method here reads it, so logging works whether or
        // not init has been called.
        instance = new Logger();
        application = context;
    }

    /**
     * Logs the debug information to logcat tagged with parameter tag passed.
     */
    public static void logDebug(String tag, String msg) {
        if (tag != null && msg != null) {
            Log.d(tag, msg);
            logToFile(tag + ": " + msg);
        }

    }

    /**
     * Logs the debug information to logcat tagged with tag and subTag passed.
     */
    public static void logDebugWithTag(String tag, String subTag, String msg) {
        if (tag != null && msg != null && subTag != null) {
            // Tag and sub-tag are joined with a space: tag "X" with sub-tag "QuizApp" logs under
            // "X QuizApp".
            Log.d(tag + " " + subTag, msg);
            logToFile(tag + " " + subTag + ": " + msg);
        }
    }

    /**
     * Logs the stack trace of the exception with passed tag.
     */
    public static void logException(String tag, Exception exception) {
        if (tag != null && exception != null) {
            // Only the stack frames are logged, as one bracketed, comma-separated string. The
            // exception's message and cause are left out.
            String stackTrace = Arrays.toString(exception.getStackTrace());
            Log.e(tag, stackTrace);
            logToFile(tag + ": " + stackTrace);
        }
    }

    /**
     * Logs the error information to logcat tagged with parameter tag passed.
     */
    public static void logError(String tag, String msg) {
        if (tag != null && msg != null) {
            Log.e(tag, msg);
            logToFile(tag + ": " + msg);
        }
    }

    /**
     * returns caller's location from inside a function.
     */
    public static String getCallerLocation() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String stackTraceTag = "";

        for (int i = 0; i < stackTraceElements.length; i++) {
            // Looks for a frame whose method is named logStackTrace and uses the frame right after
            // it, which is that method's caller. With several matches the last one wins; with
            // none, the empty string is returned.
            if ("logStackTrace".equals(stackTraceElements[i].getMethodName())) {
                // The tag is built as the current time in milliseconds, the caller's file name and
                // its line number, such as "<millis> Foo.java:42 ", with a trailing space.
                stackTraceTag = System.currentTimeMillis() + " " + stackTraceElements[i + 1].getFileName() + ":" + stackTraceElements[i + 1].getLineNumber() + " ";
            }
        }

        return stackTraceTag;
    }

    /**
     * Hook for writing the message to a further log; currently does nothing.
     */
    public static void logToFile(String message) {
    }

    /**
     * Logs the warning information to logcat tagged with parameter tag passed.
     */
    public static void logWarning(String tag, String msg) {
        if (tag != null && msg != null) {
            Log.w(tag, msg);
            logToFile(tag + ": " + msg);
        }
    }


}
