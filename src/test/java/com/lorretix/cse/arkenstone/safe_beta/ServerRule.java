package com.lorretix.cse.arkenstone.safe_beta;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;

import com.squareup.picasso.PicassoProvider;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import quizserver.QuizServer;

/**
 * Starts the quiz server replacement on a free port and points the app's server_url setting at it; sets up what the
 * manifest's providers set up on a device.
 */
public class ServerRule extends ExternalResource {
    public QuizServer server;

    @Override
    protected void before() throws Throwable {
        server = QuizServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", server.url()).commit();
        HttpClient.initServerUrl(context);
        // Robolectric starts no content providers: androidx.startup's sets WorkManager up and Picasso's hands it its
        // context, as on a device.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorretix.cse.arkenstone.safe_v2.com.squareup.picasso");
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (java.io.IOException ignored) {
        }
    }
}
