package com.lorretix.cse.arkenstone.safe_beta;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.AppPrefs;

import com.squareup.picasso.PicassoProvider;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import quizserver.QuizServer;

/**
 * Starts the quiz server replacement on a free port and points the app's server_url setting at it; sets up what the
 * manifest's providers set up on a device, and gives the app a fresh key-value store.
 */
public class ServerRule extends ExternalResource {
    public QuizServer server;

    @Override
    protected void before() throws Throwable {
        server = QuizServer.start(0);
        pointApp(server.url());
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts no content providers: androidx.startup's sets WorkManager up and Picasso's hands it its
        // context, as on a device.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorretix.cse.arkenstone.safe_v2.com.squareup.picasso");
        // The quiz states live in a store the app keeps in a static; each test's app starts with its own.
        ReflectionHelpers.setStaticField(AppPrefs.class, "store", null);
    }

    /** Sets the app's server_url to this address, as a user does in Settings. */
    static void pointApp(String url) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", url).commit();
        HttpClient.initServerUrl(context);
    }

    /**
     * Moves the replacement to the app's built-in address (R.string.base_url), which the quick quiz code reads
     * instead of server_url; waits while a test in the other test JVM holds that port.
     */
    void moveToBuiltInAddress() throws Exception {
        server.stop();
        int port = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(
                com.lorretix.cse.arkenstone.safe_v2.R.string.base_url)).getPort();
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(200)) {
            try {
                server = QuizServer.start(port);
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        pointApp(server.url());
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (java.io.IOException ignored) {
        }
    }
}
