/*
 * Token record that Gson stores and uploads under the serialized names below: course, token, user,
 * a generation timestamp string and a validity in minutes. Age and validity come from parsing the
 * timestamp in a fixed zone and comparing it with the device clock. timeDelta, in seconds, is
 * filled by updateTimeDelta just before an upload. Static helpers convert token strings between a
 * given radix and binary through a long.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AttendanceToken {

    private static SimpleDateFormat isoFormat;
    /**
     * Goes through a long: radix 32 "A" is 10, giving "1010". Twelve base-32 digits (2^60) always
     * fit; larger values throw NumberFormatException.
     */
    public static String radixToBinary(String token, int radix){
        long n = Long.parseLong(token.toLowerCase(), radix);
        return Long.toString(n,2);
    }
    /**
     * Reverse of radixToBinary: "1010" with radix 32 gives "A". Leading zeros are lost in both
     * directions.
     */
    public static String binaryToRadix(String token, int radix){
        long n = Long.parseLong(token, 2);
        return Long.toString(n,radix).toUpperCase();
    }

    /**
     * Like the ISO format, but the pattern ends with a numeric zone offset.
     */
    private static SimpleDateFormat zonedFormat;
    @SerializedName("course")
    String course;
    @SerializedName("token")
    String token;
    /**
     * Seconds since generation; null until updateTimeDelta runs.
     */
    @SerializedName("time_delta")
    String timeDelta;
    @SerializedName("generation_timestamp")
    String generationTimestamp;
    @SerializedName("validity_duration")
    String validityDuration;
    @SerializedName("userid")
    String userId;

    public AttendanceToken(String token, String generationTimestamp, String validityDuration, String course, String userId) {
        this.token = token;
        this.generationTimestamp = generationTimestamp;
        this.validityDuration = validityDuration;
        this.course = course;
        this.userId = userId;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatZoned(Date d){
        return getZonedFormatter().format(d);
    }

    private static SimpleDateFormat getIsoFormatter(){
        if(isoFormat==null){
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        }
        return isoFormat;
    }

    @SuppressLint("SimpleDateFormat")
     public static SimpleDateFormat getZonedFormatter(){
        if(zonedFormat==null){
            zonedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            zonedFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        }
        return zonedFormat;
    }

    /**
     * Integer division truncates, so 119999 ms gives 1 minute. An unparsable timestamp makes
     * genDate null, which isValid checks first.
     */
    public long minutesElapsed() {
        Date genDate = getGenerationDate();
        Date currDate = Calendar.getInstance().getTime();
        return (currDate.getTime() - genDate.getTime()) / (60 * 1000);
    }

    public long millisElapsed(){
        Date currDate = Calendar.getInstance().getTime();
        Date genDate = getGenerationDate();
        return (currDate.getTime() - genDate.getTime());
    }

    public Date getGenerationDate(){
        try{
            return getIsoFormatter().parse(generationTimestamp);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Validity is in minutes: "5" with 3 minutes elapsed gives 300000 - 180000 = 120000 ms, and 0
     * once expired.
     */
    public long remainingMillis(){
        return  Math.max( 60*1000 * getValidityDuration() - millisElapsed(), 0);
    }

    public long getValidityDuration() {
        // Throws NumberFormatException unless validityDuration is an integer string.
        return Long.parseLong(validityDuration);
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the token read in base 32, written as binary digits.
     */
    public String getBase32Token(){
        return radixToBinary(getToken(),32);
    }

    /**
     * The null check keeps minutesElapsed from running on an unparsable timestamp; the strict
     * comparison makes a token invalid at exactly its validity minutes.
     */
    public boolean isValid() {
        Date d = getGenerationDate();
        if(d==null)
            return false;
        return minutesElapsed() < getValidityDuration();
    }


    /**
     * Parses with AttendanceManager's ISO parser, which uses the same pattern and zone; a
     * generation time 90 s ago gives "90". A time ahead of the device clock is clamped to 0.
     */
    public void updateTimeDelta(){
        Date currDate = Calendar.getInstance().getTime();
        Date d = AttendanceManager.parseIso(generationTimestamp);
        long delta = (currDate.getTime() - d.getTime())/1000 ;
        if(delta < 0 )
            delta = 0;
        timeDelta = Long.toString(delta);
    }
}
