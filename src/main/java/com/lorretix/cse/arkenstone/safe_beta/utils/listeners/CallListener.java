/*
 * Tracks the phone's call state in a static field. The first broadcast received registers one
 * PhoneStateListener with TelephonyManager. From then on, that listener copies each idle, off-hook
 * or ringing state into callState, which getCallState returns to any caller without needing a
 * receiver instance.
 */
package com.lorretix.cse.arkenstone.safe_beta.utils.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;

public class CallListener extends BroadcastReceiver {
    /**
     * Last call state seen by the listener; before any callback it is 0, the value of
     * CALL_STATE_IDLE.
     */
    private static int callState;
    private static CallStateListener callStateListener;

    public static int getCallState() {
        return callState;
    }

    Context context;

    @Override
    public void onReceive(Context c, Intent i) {
        context = c;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is held statically, so only the first broadcast registers it and later
            // broadcasts reuse that registration.
            if (callStateListener == null) {
                callStateListener = new CallStateListener();
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation() + " Phone Receive Error", e.getMessage());
            e.printStackTrace();
        }
    }

    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.logDebugWithTag(Logger.getCallerLocation(), "QuizApp", state + "   incoming no:" + incomingNumber);
            Logger.logDebug(Logger.getCallerLocation(), "timer stopped from phone state listener start");
            // Any state other than these three leaves callState unchanged.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.logDebug(Logger.getCallerLocation(), "From call state idle stop");
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    break;
            }
        }
    }
}
