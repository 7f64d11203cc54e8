package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorretix.cse.arkenstone.safe_beta.base.UncaughtExceptionLogger;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.utils.listeners.CallListener;
import com.lorretix.cse.arkenstone.safe_beta.utils.listeners.NotificationActionReceiver;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Background jobs: push messages, device attestation, broadcast receivers and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands an FCM message (as FCM's intent extras) to the one service the manifest names for MESSAGING_EVENT. */
    private void deliver(Bundle message) throws Exception {
        deliver("com.google.firebase.MESSAGING_EVENT", message);
    }

    /** Hands an FCM event (its action and extras) to that service, as FCM does. */
    @SuppressWarnings("unchecked")
    private void deliver(String action, Bundle extras) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, services.size());
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        Robolectric.buildService(service, new Intent(action).putExtras(extras)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        HomeJobsTest.await("condition", condition);
    }

    private static Bundle message(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/server");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return bundle;
    }

    private String storedToken() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("token", null);
    }

    /** The phone log as the app exports it (CSV lines), once it holds the given text (rows are inserted on a pool). */
    private static String phoneLog(String... awaited) throws Exception {
        String log = "";
        for (int i = 0; i < 50 && !Arrays.stream(awaited).allMatch(log::contains); i++) {
            CountDownLatch exported = new CountDownLatch(1);
            PhoneLogManager.setCallback((success, ids) -> exported.countDown());
            PhoneLogManager.exportLogs("background-log.csv");
            assertTrue(exported.await(10, TimeUnit.SECONDS));
            log = new String(Files.readAllBytes(FileUtils.getInternalFile("background-log.csv").toPath()), StandardCharsets.UTF_8);
            Thread.sleep(100);
        }
        return log;
    }

    @Test
    public void notificationMessageShowsCustomNotification() throws Exception {
        deliver(message("gcm.notification.title", "Quiz 3", "gcm.notification.body", "Starts at 10:00"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("notification_channel", shown.getChannelId());
        View view = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("Quiz 3", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Starts at 10:00", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(null, storedToken());
    }

    @Test
    public void nonceMessageAttestsDeviceWithItsPushToken() throws Exception {
        deliver(message("nonce", "n-4711"));

        List<JsonObject> attestations = serverRule.server.records("attestation");
        waitFor(() -> attestations.size() == 1);
        assertNotNull(storedToken());
        assertEquals(storedToken(), PrefsManager.getInitStatus());
        assertEquals(storedToken(), attestations.get(0).get("device_reg_token").getAsString());
        String payload = attestations.get(0).get("attestation").getAsString().split("\\.")[1];
        JsonObject claims = JsonParser.parseString(new String(Base64.decode(payload, Base64.URL_SAFE))).getAsJsonObject();
        assertEquals("n-4711", new String(Base64.decode(claims.get("nonce").getAsString(), Base64.DEFAULT)));
    }

    @Test
    public void newTokenEventStoresTheToken() throws Exception {
        Bundle event = new Bundle();
        event.putString("token", "fresh-token");
        deliver("com.google.firebase.messaging.NEW_TOKEN", event);
        assertEquals("fresh-token", storedToken());
        assertEquals("fresh-token", PrefsManager.getInitStatus());
        // A later sign-in (the home screen asks FCM for the token at its start) registers the refreshed token.
        HomeJobsTest.launchAndLogIn("student1@example.com", "4821lo");
        assertEquals("fresh-token", serverRule.server.user("student1").get("device_reg_token").getAsString());
    }

    /** Data without a nonce starts no attestation. */
    @Test
    public void dataWithoutNoncePostsNothing() throws Exception {
        deliver(message("course", "12"));
        assertEquals(null, storedToken());
        Thread.sleep(300);
        assertTrue(serverRule.server.records("attestation").isEmpty());
    }

    private void connectivityChange(ConnectivityManager cm, Integer type) {
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiversLogConnectivityBluetoothCallAndClockChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityChange(cm, null);
        connectivityChange(cm, ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        ShadowLooper.idleMainLooper();

        assertEquals(TelephonyManager.CALL_STATE_RINGING, CallListener.getCallState());
        assertTrue(PrefUtils.getTimeChanged() > 0);
        String log = phoneLog("No Network", "Mobile", "Blutooth", "TIMECHANGE");
        assertTrue(log.contains(",CRITICAL,QZDEFAULT,\"No Network\""));
        assertTrue(log.contains(",CRITICAL,QZDEFAULT,\"On Mobile Data Network\""));
        assertTrue(log.contains(",CRITICAL,QZDEFAULT,\"Blutooth is switched off\""));
        assertTrue(log.contains(",CRITICAL,TIMECHANGE,\""));
    }

    /** Wi-Fi is not logged, and a broadcast for the network already saved logs nothing again. */
    @Test
    public void wifiAndUnchangedNetworkAreNotLogged() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityChange(cm, ConnectivityManager.TYPE_MOBILE);
        connectivityChange(cm, ConnectivityManager.TYPE_WIFI);
        connectivityChange(cm, null);
        connectivityChange(cm, null);
        String log = phoneLog("No Network");
        assertFalse(log.contains("Mobile") || log.contains("Wifi"));
        assertEquals(1, Arrays.stream(log.split("\n")).filter(line -> line.contains("No Network")).count());
    }

    @Test
    public void notificationActionCopiesToClipboard() {
        app.sendBroadcast(new Intent(app, NotificationActionReceiver.class).setAction("COPY").putExtra("ClipboardData", "SAFE-AP"));
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAFE-AP", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void uncaughtCrashIsLoggedByCrashHandler() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionLogger);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in background");
        });
        crashing.start();
        crashing.join();
        String log = new String(Files.readAllBytes(QuizStateMachine.getLogFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("ERROR java.lang.IllegalStateException: boom in background"));
    }
}
