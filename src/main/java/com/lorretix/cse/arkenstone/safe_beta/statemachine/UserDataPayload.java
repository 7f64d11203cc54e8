package com.lorretix.cse.arkenstone.safe_beta.statemachine;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One group of the log report: the lines of one user (the line category), in file order.
 */
public class UserDataPayload {
    @SerializedName("username")
    String userName;

    @SerializedName("data")
    ArrayList<String> data;

    public UserDataPayload(LogLine line) {
        userName = line.getCategory();
        data = new ArrayList<>();
        data.add(line.getFullMessage());
    }

    public String getUserName() {
        return userName;
    }

    public ArrayList<String> getData() {
        return data;
    }
}
