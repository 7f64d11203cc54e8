package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import java.util.Calendar;
import java.util.Date;

/**
 * One attendance mark, posted to attendance/ as JSON and kept in the pending list when the upload
 * fails. On creation it asks for the device location (marking needs location turned on) and
 * reports to the callback when the mark is ready.
 */
public class AttendanceMarkRequest {

    /**
     * State passed to onAttendanceError when no location could be had.
     */
    public static final int LOCATION_ERROR = 1;

    @SerializedName("email")
    String email;
    @SerializedName("course")
    String course;
    /**
     * "yyyy-MM-dd'T'HH:mm:ss" in Asia/Kolkata, see AttendanceManager.formatIso.
     */
    @SerializedName("client_time")
    String client_time;
    @SerializedName("seconds_since_mark")
    String seconds_since_mark;
    @SerializedName("latitude")
    Double latitude;
    @SerializedName("longitude")
    Double longitude;

    /**
     * Not stored: a request read back from the pending list has no callback.
     */
    private transient AttendanceMarkCallback callback;

    public AttendanceMarkRequest(String email, Date time, AttendanceMarkCallback callback) {
        this.email = email;
        this.client_time = AttendanceManager.formatIso(time);
        this.seconds_since_mark = "0";
        this.callback = callback;
        requestLocation();
    }

    /**
     * The fix arrives on the main looper, so the creator has stored this request before the
     * callback runs.
     */
    private void requestLocation() {
        LocationManager lm = (LocationManager) SafeApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    if (callback != null)
                        callback.onAttendanceMarked();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }

                @Override
                public void onProviderEnabled(String provider) { }

                @Override
                public void onProviderDisabled(String provider) {
                    if (callback != null)
                        callback.onAttendanceError(LOCATION_ERROR, "Location turned off. Turn on location to Mark Attendance.");
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            if (callback != null)
                callback.onAttendanceError(LOCATION_ERROR, "Not able to get location: " + e.getMessage());
        }
    }

    /**
     * Seconds from the mark to now, never negative; refreshed before a pending mark is sent.
     */
    public void updateSecondsSinceMark() {
        Date marked = AttendanceManager.parseIso(client_time);
        long delta = (Calendar.getInstance().getTime().getTime() - marked.getTime()) / 1000;
        seconds_since_mark = Long.toString(Math.max(delta, 0));
    }

    public String getCourse() {
        return course;
    }

    /**
     * client_time with "," between date and time, e.g. "2020-01-31,10:15:00".
     */
    public String getFormattedClientTime() {
        return client_time.replace("T", ",");
    }
}
