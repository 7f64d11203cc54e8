/*
 * Holds one quiz, read by Gson from the JSON fields description, id and time_remain, plus a poll
 * status set in the app, and formats these as display text.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import com.google.gson.annotations.SerializedName;

public class Quiz {

    @SerializedName("description")
    private String description;

    @SerializedName("id")
    private String quizId;

    @SerializedName("time_remain")
    private long timeRemain;

    /**
     * Has no SerializedName, so Gson matches it by its Java name; otherwise it is set through
     * setPollStatus.
     */
    private String pollStatus;

    public String getDescription(){
        return description;
    }

    public String getQuizId(){
        return quizId;
    }

    public String getQuizIdText(){
        return "QUIZ ID: " + quizId;
    }

    public String getPollStatus() { return pollStatus; }

    public String getTimeRemainingText(){
        if(timeRemain < 0)
            return "Time : UNLIMITED time is available";
        // A negative value means unlimited time. Otherwise the seconds are split into minutes and
        // seconds, so 125 gives "2 mins 5 secs".
        return "Time left: " + timeRemain/60 + " mins " + timeRemain%60 + " secs";
    }

    public void setPollStatus(String status) { pollStatus = status; }

    public boolean isClosed(){
        return false;
    }
}
