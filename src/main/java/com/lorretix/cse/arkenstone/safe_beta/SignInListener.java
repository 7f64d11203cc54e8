/*
 * Continues the login once anonymous Firebase sign-in finishes. On success it asks the signed-in
 * user for a freshly issued ID token and passes itself to AnonTokenListener, which reads the
 * activity, email and passcode kept here. On failure it logs the exception and shows an error on
 * the passcode field.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

        class SignInListener implements OnCompleteListener {
            /**
             * AnonTokenListener reads these three fields to finish the login.
             */
            final LoginPinActivity activity;
            final String email;
            final String passcode;

            SignInListener(LoginPinActivity activity,String email,String passcode){
                this.activity=activity;
                this.email=email;
                this.passcode=passcode;

            }


            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    // Sign in success, fetch the anonymous user's token
                    activity.firebaseAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new AnonTokenListener(this));

                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(">>>>>>>>>>>>>", "signInAnonymously:failure", task.getException());
                    activity.tilCode.setError("Firebase error");
                }
            }
        }
