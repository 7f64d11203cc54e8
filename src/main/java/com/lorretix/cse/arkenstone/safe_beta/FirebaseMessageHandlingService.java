package com.lorretix.cse.arkenstone.safe_beta;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FirebaseMessageHandlingService extends MyFirebaseMessagingService implements StatusCallback {
    /**
     * The nonce is overwritten by each push carrying one; its initial value is only a placeholder.
     */
    private String nonce = "UN_INT";
    private String attestationResponse = "UN_INIT";
    private String deviceToken = "UN_INIT";

    /**
     * Chain: the token is fetched, stored, then attestation is requested with the current nonce,
     * then both are sent to the server. A failed token fetch ends the chain.
     */
    private void requestDeviceToken(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d(">>>>>>>>>>>>>>>>","Fetching FCM registration token failed");
                    return;
                }
                deviceToken = task.getResult();
                Log.d(">>>>>>>>>>>","Token: "+deviceToken);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
                // The token is stored both in default preferences under "token" and through
                // PrefsManager, matching the refresh handler below.
                preferences.edit().putString("token", deviceToken).apply();
                PrefsManager.setInitStatus(deviceToken);
                requestAttestation();
            }
        });
    }

    private void requestAttestation(){
        Log.d(">>>>>>>>>>","Calling SafetyNet attestation API");
        // The nonce string's bytes are passed as the attestation nonce, so the server can match
        // the response to the push it sent.
        SafetyNet.getClient(getApplicationContext()).attest(nonce.getBytes(), "YOUR_SAFETYNET_API_KEY").addOnSuccessListener(
                new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        Log.d(">>>>>>>>>>>>","Safety Net Response: "+response.getJwsResult());
                        attestationResponse = response.getJwsResult();
                        try{
                            sendAttestationToServer();
                        }catch (JSONException err) {
                            Log.d(">>>>>>>>>", "Safety Net response sending caused some error");
                        }
                    }
                }
        ).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d(">>>>>>>>>>","Error while obtaining SafetyNet Response");
                }
        });
    }

    private void sendAttestationToServer() throws JSONException {
        Log.d(">>>>>>>>>>","Safety Net Response send to server");
        Map<String, String> map = new HashMap<>();
        map.put("device_reg_token", deviceToken);
        map.put("attestation", attestationResponse);
        String url = AppConstants.getApiUrl() + "account/verify-attestation/";
        Log.d(">>>>>>>>>> IMP", url);
        new HttpClient.ServerRequestTask().execute(url, this, new Gson().toJson(map), "verify-attestation");
    }

    @Override
    public void onStatusResult(String reportable, String errorMessage, Integer errorStatus) {
        Log.d(">>>>>>>>>>", reportable);
        Log.d(">>>>>>>>>", errorMessage);
        Log.d(">>>>>>>>>>", String.valueOf(errorStatus));
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(">>>>>>>>>>>", "Received message from: " + remoteMessage.getFrom());

        // Only a data push with a "nonce" key starts the attestation chain; a missing key throws
        // and is logged.
        if (remoteMessage.getData().size() > 0) {
            try{
                Log.d(">>>>>>>>>>>>", "Message data payload: " + remoteMessage.getData());
                nonce = remoteMessage.getData().get("nonce").toString();
                Log.d(">>>>>>>>>", "Nonce: " + nonce);
                requestDeviceToken();
            }catch(Exception e){
                Log.d(">>>>>>>>>>", "Error while receiving nonce");
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(">>>>>>>>>>","Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(">>>>>>>>>>","Message Notification Priority: " + remoteMessage.getNotification().getNotificationPriority());
            Log.d(">>>>>>>>>>","Message Notification Title: " + remoteMessage.getNotification().getTitle());
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d(">>>>>>>>>>>", "Refreshed token: " + s);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        preferences.edit().putString("token", s).apply();
        PrefsManager.setInitStatus(s);
    }
}
