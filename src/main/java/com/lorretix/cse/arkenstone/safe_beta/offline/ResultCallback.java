package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.os.Bundle;

/**
 * Receives the code and data sent through a CallbackResultReceiver.
 */
public interface ResultCallback {

    // This function will be automatically called when ResultReceiver#send() is called
    void onResult(int resultCode, Bundle resultData);
}
