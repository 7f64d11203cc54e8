/*
 * Holds one lazily opened Room database of phone log rows and a shared four-thread executor for
 * running its queries off the caller's thread.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppDatabase extends RoomDatabase {
    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static volatile AppDatabase instance;
    /**
     * Double-checked locking on the volatile field ensures racing threads build only one database;
     * the application context avoids keeping an Activity alive.
     */
    static AppDatabase getInstance(final Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if(instance == null){
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "LogsDatabase").build();
                }
            }
        }
        return instance;
    }

    public abstract PhoneLogDao getPhoneLogDao();
}
