/*
 * Receives a request's status tag, trimmed body text and HTTP code, and supplies its timing
 * tracker.
 */
package com.lorretix.cse.arkenstone.safe_beta.network;

import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

public interface StatusCallback {
    void onStatusResult(String status, String response, Integer statuscode);

    TimeTracker getTracker();
}
