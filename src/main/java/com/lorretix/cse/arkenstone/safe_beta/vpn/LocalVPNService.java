package com.lorretix.cse.arkenstone.safe_beta.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * A local VPN that only opens a tun interface with no routes, so while it runs no other VPN can be
 * active. It reads and sends nothing. Permission requests use request code 15.
 */
public class LocalVPNService extends VpnService {
    private static final String TAG = "LocalVPNService";
    public static final int VPN_REQUEST_CODE = 15;

    private static boolean running = false;
    private ParcelFileDescriptor vpnInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (vpnInterface == null) {
            vpnInterface = new Builder().addAddress("10.0.0.2", 32).setSession("SAFE").establish();
        }
        running = vpnInterface != null;
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        running = false;
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the interface", e);
            }
            vpnInterface = null;
        }
        super.onDestroy();
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    public static boolean isVpnActive(Context context) {
        return running;
    }

    /**
     * True when the VPN is not running and its permission is granted. When it is not granted and
     * requestPermission is set, the permission is asked for (code 15).
     */
    public static boolean canStart(Context context, boolean requestPermission) {
        if (running) return false;
        Intent intent = VpnService.prepare(context);
        if (intent != null && requestPermission && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, VPN_REQUEST_CODE);
        }
        return intent == null;
    }

    public static void start(Context context) {
        context.startService(new Intent(context, LocalVPNService.class));
    }

    public static void startVpn(Context context) {
        start(context);
    }

    /**
     * Starts the VPN, asking for its permission first when needed.
     */
    public static void initialize(Activity activity) {
        if (hasVpnPermission(activity)) {
            start(activity);
        } else {
            requestVpnPermission(activity);
        }
    }

    public static boolean hasVpnPermission(Activity activity) {
        return VpnService.prepare(activity) == null;
    }

    public static void requestVpnPermission(Activity activity) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, VPN_REQUEST_CODE);
        }
    }

    public static void onPermissionDenied(Activity activity) {
        Toast.makeText(activity, "VPN permission is needed during the quiz", Toast.LENGTH_LONG).show();
    }

    public static void handleVpnDenied(Activity activity) {
        onPermissionDenied(activity);
    }

    public static void handlePermissionDenied(Activity activity) {
        onPermissionDenied(activity);
    }
}
