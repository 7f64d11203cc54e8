package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GCM Network Manager task service (play-services-gcm is not served by any
 * registry): the service that Google Play services starts to run a scheduled task. Here a start intent's "tag" and
 * extras are handed to {@link #onRunTask} on a worker thread.
 */
public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskParams params = new TaskParams(intent.getStringExtra("tag"), intent.getExtras());
        new Thread(() -> {
            onRunTask(params);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
