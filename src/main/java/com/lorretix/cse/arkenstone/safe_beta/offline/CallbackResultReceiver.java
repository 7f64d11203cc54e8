/*
 * Forwards each result sent to this ResultReceiver to the ResultCallback given to setCallback,
 * with delivery going through the Handler passed to the constructor. A result that arrives while
 * no callback is set is dropped.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CallbackResultReceiver extends ResultReceiver {
    private ResultCallback callback;

    public CallbackResultReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
