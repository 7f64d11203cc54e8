/*
 * Receives an upload's status tag, its raw Response or null, and a code, and supplies its timing
 * tracker.
 */
package com.lorretix.cse.arkenstone.safe_beta.network;

import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import okhttp3.Response;

public interface ImageUploadCallback {
    void onUploadResult(String status, Response response, Integer statusCode);

    TimeTracker getTracker();
}
