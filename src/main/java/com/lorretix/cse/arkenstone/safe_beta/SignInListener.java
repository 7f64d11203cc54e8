package com.lorretix.cse.arkenstone.safe_beta;

import android.util.Log;

import d.f.a.e.l.d_2;
import d.f.a.e.l.i_2;

        /**
         * First step of the credential login. It holds the email and passcode until anonymous
         * sign-in finishes, then passes them to AnonTokenListener.
         */
        class SignInListener implements d_2 {
            final LoginPinActivity activity;
            final String email;
            final String passcode;

            SignInListener(LoginPinActivity activity,String email,String passcode){
                this.activity=activity;
                this.email=email;
                this.passcode=passcode;

            }


            @Override
            public void a(i_2 task) {
                if (task.q()) {
                    // Sign in success, fetch the anonymous user's token
                    activity.firebaseAuth.c().L0(true).c(new AnonTokenListener(this));

                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(">>>>>>>>>>>>>", "signInAnonymously:failure", task.l());
                    // A failed sign-in stops the chain here. No server request is made, and the
                    // error is shown on the passcode field.
                    activity.tilCode.setError("Firebase error");
                }
            }
        }
