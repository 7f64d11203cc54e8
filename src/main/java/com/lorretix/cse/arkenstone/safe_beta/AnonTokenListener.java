/*
 * Receives the anonymous Firebase user's ID token. On success it stores the token on the activity
 * held by the SignInListener and continues the login with that listener's email and passcode. On
 * failure it puts an error on the passcode field.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.util.Log;

import com.google.firebase.auth.GetTokenResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class AnonTokenListener implements OnCompleteListener<GetTokenResult> {
    final SignInListener signInListener;
    AnonTokenListener(SignInListener signInListener){
        this.signInListener=signInListener;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        // getResult is read only after isSuccessful, since it throws on a failed task.
        if (task.isSuccessful()) {
            signInListener.activity.anonymousToken= task.getResult().getToken();
            Log.i(">>>>>>>>>>>","Anon token received");
            signInListener.activity.fetchFcmTokenAndLogin(
                    signInListener.email,
                    signInListener.passcode,
                    signInListener.activity.anonymousToken);
        } else {
            // If fetching the token fails, display a message to the user.

            signInListener.activity.tilCode.setError("Firebase error");
        }
    }
}
