package com.lorretix.cse.arkenstone.safe_beta.statemachine;

import android.util.Log;

/**
 * Parses a log line of the form "tags---message", where each tag reads name:value.
 */
public class LogLine {
    String category;
    String subCategory;
    String message;

    public LogLine(String line){
        Log.d("Logline", line);
        // A line without "---" has no second part, and reading it throws.
        String[] parts = line.split("---");
        message = parts[1];
        String tagPart = parts[0];
        if (!tagPart.isEmpty() && !tagPart.equals(""))
        {
            String[] tags = tagPart.split(" ");
            // One tag sets only the category; two also set the subcategory; any other count leaves
            // both null.
            if (tags.length == 1)
                category = tags [0].split(":")[1];
            else if (tags.length == 2) {
                category = tags[0].split(":")[1];
                subCategory = tags[1].split(":")[1];
            }
        }
    }

    public String getFullMessage() {
        if (subCategory == null)
            return message;
        return subCategory + " " + message;
    }

    public String getCategory() {
        return category;
    }
}
