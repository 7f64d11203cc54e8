/*
 * Callback that ResultNotifier.publish hands each non-empty result to.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

public interface ResultListener {

    void onResult(String res);
}
