/*
 * Receives progress, marked and final submission events from AttendanceManager; SubmitResult
 * separates outcomes that need no retry from requests saved for later.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

public interface AttendanceCallback {
    void onSubmitFinished(SubmitResult doOnSuccess, String displayMsg);
    void onMarked(AttendanceMarkRequest data);
    void onProgress(int authState, String errorMsg);
    public enum SubmitResult{
        SUCCESS, SAVED_FOR_LATER
    }
}
