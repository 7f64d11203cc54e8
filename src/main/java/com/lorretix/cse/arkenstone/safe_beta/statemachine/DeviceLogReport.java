package com.lorretix.cse.arkenstone.safe_beta.statemachine;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Groups log lines by category into the JSON report sent with the device id.
 */
public class DeviceLogReport {
    @com.google.gson.annotations.SerializedName("device_id")
    String deviceId;

    @com.google.gson.annotations.SerializedName("logs")
    ArrayList<UserDataPayload> groups;

    public DeviceLogReport(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        groups = new ArrayList<>();
    }
    private void addLine(LogLine line) {
        addToGroup(line);
    }

    private void addToGroup(LogLine logLine) {
        String category = logLine.getCategory();
        for (UserDataPayload u: groups) {
            String categoryInForEach = u.getUserName();
            ArrayList<String> data= u.getData();
            // Lines match a group when both categories are null or both are equal; otherwise a new
            // group is started.
            if (((categoryInForEach == null && category == null)) || (category != null &&
                    (categoryInForEach != null && categoryInForEach.equals(category)))) {
                data.add(logLine.getFullMessage());
                return;
            }
        }

        UserDataPayload u  = new UserDataPayload(logLine);
        groups.add(u);
    }

    /**
     * Read errors stop reading, and the lines already grouped are still serialized.
     */
    public static String buildReport(Context context, File logCopyFile) {
        DeviceLogReport dl = new DeviceLogReport(context);

        try {
            FileInputStream fis = new FileInputStream(logCopyFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            while((line = reader.readLine()) != null) {
                LogLine lp = new LogLine(line);
                dl.addLine(lp);
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Gson serializer = new Gson();
        String str = serializer.toJson(dl);
        return str;
    }
}
