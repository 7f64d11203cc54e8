/*
 * Static helpers that check and request runtime permissions, the draw-over-other-apps overlay
 * permission and the write-settings permission for a given Activity. requestPermissions asks in
 * one system dialog for whichever of four runtime permissions are still missing, using request
 * code 123. Once none are missing, it moves on to showOverlayDialog, which shows a non-cancelable
 * prompt leading to the overlay settings, plus a 15 second timer that closes the prompt once
 * access is granted. Results come back to the activity through its own callbacks under codes 123,
 * 124, 125 and 1020.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    /**
     * The overlay prompt and timer currently active, if any; showOverlayDialog cancels both before
     * building new ones, so at most one of each runs.
     */
    static AlertDialog overlayDialog = null;
    static CountDownTimer overlayTimer = null;

    private static PermissionUtils instance = new PermissionUtils();
    private PermissionUtils() {}

    /**
     * Appends s only when the activity lacks it, so the list holds exactly the permissions still
     * to ask for.
     */
    private static void addIfNotGranted(List<String> l, String s, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, s)  != PackageManager.PERMISSION_GRANTED)
            l.add(s);
    }

    /**
     * Does nothing below API 23; otherwise the result comes back to the activity under request
     * code 125.
     */
    public static void requestOverlayPermission(Activity OpenBookActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + OpenBookActivity.getPackageName()));
            OpenBookActivity.startActivityForResult(intent,125);
        }
    }

    public static void requestPermissions(Activity activity) {
        List<String> l = new ArrayList<>();

        addIfNotGranted(l, Manifest.permission.READ_PHONE_STATE, activity);
        addIfNotGranted(l, Manifest.permission.CAMERA, activity);
        addIfNotGranted(l, Manifest.permission.ACCESS_FINE_LOCATION, activity);
        addIfNotGranted(l, Manifest.permission.WRITE_EXTERNAL_STORAGE, activity);

        // When something is missing, only the system dialog is shown and the overlay prompt is
        // skipped on this call.
        if(l.isEmpty()==false) {
            String [] p = new String[l.size()];
            l.toArray(p);
            ActivityCompat.requestPermissions(activity, p, 123);
        }
        else {
            showOverlayDialog(activity);
        }
    }

    public static boolean isPermissionGranted(String permission,Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
    /*
    Camera Permission
     */
    public static boolean requestCameraPermission(Activity activity) {
        List<String> l = new ArrayList<>();
        addIfNotGranted(l, Manifest.permission.CAMERA, activity);
        if (l.isEmpty() == false) {
            // When the camera is missing, an explanation dialog comes first, and code 1020 is
            // requested only if the user taps Grant Permission; false is returned at once, before
            // any answer.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("QR code Permission").setMessage("QR code requires camera access. Grant permission to continue");
            builder.setPositiveButton("Grant Permission", (DialogInterface di, int i) -> {
                String[] p = new String[l.size()];
                l.toArray(p);
                ActivityCompat.requestPermissions(activity, p, 1020);
            }).setNegativeButton("Cancel", (DialogInterface di, int i) -> di.dismiss()).setCancelable(false).create().show();
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasOverlayPermission(Activity activity) {
            // Any version below Android 6 (M) counts as granted.
            return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(activity));
    }

    /**
     * Gives the same result as hasOverlayPermission, since 23 is the API level of M.
     */
    public static boolean checkOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if(Settings.canDrawOverlays(activity) == false) {
                return false;
            } else {
                return true;
            }
        }
        return true; // true on pre android 6
    }

    public static boolean canWriteSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(activity);
        } else {
            return true;
        }
    }

    /**
     * Opens this app's details page in system settings, returning under code 124; the dialog can
     * only be left through Ok.
     */
    public static void showPermanentlyDeniedDialog(Activity activity) {
        String neverAskAgainReason = activity.getResources().getString(R.string.permission_never_ask_again_rationale);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, 124);
            }
        };
        new AlertDialog.Builder(activity).setMessage(neverAskAgainReason)
                .setPositiveButton("Ok", listener)
                .setCancelable(false).create().show();

    }

    public static void showRationaleDialog(Activity activity) {
        String rationale = activity.getResources().getString(R.string.permission_rationale_message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ok re-runs the full requestPermissions check, which asks only for what is still
                // missing.
                requestPermissions(activity);
            }
        };
        new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton("Ok", listener)
                .setCancelable(false).create().show();
    }

    public static void showOverlayDialog(Activity activity) {
        if (overlayDialog != null)
            overlayDialog.cancel();
        if (overlayTimer != null)
            overlayTimer.cancel();

        // On older versions, or when access is already granted, nothing is shown beyond cancelling
        // the earlier prompt and timer.
        if (Build.VERSION.SDK_INT >= 23 && !(Settings.canDrawOverlays(activity))) {
            final String overlayMessage = activity.getResources().getString(R.string.permission_system_overlay_message);
            DialogInterface.OnClickListener listener = (dialog, which) -> requestOverlayPermission(activity);
            overlayDialog = new AlertDialog.Builder(activity).setMessage(overlayMessage)
                    .setPositiveButton("OK", listener)
                    .setCancelable(false)
                    .create();
            overlayDialog.show();

            // 15000 ms in total, checked every 1000 ms, so the prompt closes within about a second
            // of the grant; after 15 s checking stops, and a prompt that was never granted stays
            // up.
            long defaultMilliseconds = 15 * 1000;
            long defaultInterval = 1 * 1000;
            overlayTimer = new CountDownTimer(defaultMilliseconds, defaultInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (Settings.canDrawOverlays(activity)) {
                        cancel();
                        overlayDialog.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (Settings.canDrawOverlays(activity))
                        overlayDialog.cancel();
                }
            }.start();
        }
    }

    public static boolean requestWriteSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Returns the state from before the settings screen opens, so false means the user was
            // sent there and the caller must check again later.
            boolean canWrite = Settings.System.canWrite(activity);
            if (canWrite == false) {
                Intent manageRule = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(manageRule);
            }
            return canWrite;
        }
        return true;
    }

    public static void requestPermission(Activity activity, String permission) {
        List<String> l = new ArrayList<>();
        addIfNotGranted(l, permission, activity);

        if(l.isEmpty()==false) {
            String [] p = new String[l.size()];
            l.toArray(p);
            // Uses the same code 123 as requestPermissions, so the activity's result handler
            // cannot tell the two apart by code.
            ActivityCompat.requestPermissions(activity, p, 123);
        }
    }

    public static void requestPermissionList(Activity activity,ArrayList<String> permission) {
        // Every entry is requested as given, without leaving out permissions already granted.
        String [] p = new String[permission.size()];
        permission.toArray(p);
        ActivityCompat.requestPermissions(activity, p, 123);
    }
}
