package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

/**
 * Told by an AttendanceMarkRequest once the mark is ready to be uploaded, or why it could not be
 * made.
 */
public interface AttendanceMarkCallback {
    void onAttendanceMarked();
    void onAttendanceError(int state, String error);
}
