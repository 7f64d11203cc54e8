package com.lorretix.cse.arkenstone.safe_beta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    final String channelId = "notification_channel";
    final String channelName = "com.lorretix.cse.arkenstone.safe_beta";

    /**
     * Only messages with a non-null N0() show a notification; title and body come from d() and
     * a().
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if the notification message is not null
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

    }

    void showNotification(String title, String message){

        // Intent targeting the app's launcher activity
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Here FLAG_ACTIVITY_CLEAR_TOP flag is set to clear
        // the activities present in the activity stack,
        // on the top of the Activity that is to be launched
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass the intent to PendingIntent to start the
        // next Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Create a Builder object using NotificationCompat
        // class. This will allow control over all the flags
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setAutoCancel(true)
                .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 })
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setContent(buildRemoteViews(title,message));

        // Get the NotificationManager to
        // notify the
        // user of events that happen in the background.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Check if the Android Version is Oreo or later
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Notification id 0 is fixed, so each new message replaces the one already shown instead
        // of stacking.
        notificationManager.notify(0, builder.build());

    }

    // Method to get the custom Design for the display of
    // notification.
    RemoteViews buildRemoteViews(String title, String message) {
        // The custom layout must hold title, message and icon ids, or setting them fails when the
        // notification is shown.
        RemoteViews notificationView = new RemoteViews(
                getApplicationContext().getPackageName(),
                R.layout.notification);

        // Set the title of the notification
        notificationView.setTextViewText(R.id.title, title);

        // Set the message of the notification
        notificationView.setTextViewText(R.id.message, message);

        // Set the icon in the notification
        notificationView.setImageViewResource(R.id.icon, R.drawable.app_icon);

        return notificationView;
    }

}
