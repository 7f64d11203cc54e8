// Stand-in for Firebase Cloud Messaging (not on the class path): a Service that makes the token of a
// new-token event (action com.google.firebase.messaging.NEW_TOKEN, the token in its "token" extra)
// FirebaseMessaging's current one and hands it to onNewToken, and hands each other message it is
// started with (the intent's extras) to onMessageReceived; apps override both.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            String token = intent.getStringExtra("token");
            FirebaseMessaging.getInstance().setToken(token);
            onNewToken(token);
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
