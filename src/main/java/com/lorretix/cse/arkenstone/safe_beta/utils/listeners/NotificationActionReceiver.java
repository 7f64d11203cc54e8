/*
 * Handles the "COPY" action from a notification by placing the intent's "ClipboardData" string on
 * the clipboard as plain text and confirming with a short toast; other actions are ignored.
 */
package com.lorretix.cse.arkenstone.safe_beta.utils.listeners;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("COPY")) {
            String clipboardData = intent.getStringExtra("ClipboardData");

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The copied string serves as both the clip label and its text.
            ClipData clip = ClipData.newPlainText(clipboardData, clipboardData);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(context, "Copied " + clipboardData + " to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
