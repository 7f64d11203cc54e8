/*
 * Callbacks AudioChannel uses to report a received payload and a finished send.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

public interface AudioListener {
    void onPayloadReady(String payload);

    void onSendComplete();
}
