package com.lorretix.cse.arkenstone.safe_beta;

import android.util.Log;

import com.google.firebase.auth.GetTokenResult;

import d.f.a.e.l.d_2;
import d.f.a.e.l.i_2;

/**
 * Second step of the credential login. It stores the Firebase ID token on the activity and then
 * carries on to the FCM token step and the server login.
 */
class AnonTokenListener implements d_2<GetTokenResult> {
    final SignInListener signInListener;
    AnonTokenListener(SignInListener signInListener){
        this.signInListener=signInListener;
    }

    @Override
    public void a(i_2<GetTokenResult> task) {
        if (task.q()) {
            // The token is stored on the activity before the login call, and the same value is
            // passed in.
            signInListener.activity.anonymousToken= task.m().c();
            Log.i(">>>>>>>>>>>","Anon token "+signInListener.activity.anonymousToken);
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
