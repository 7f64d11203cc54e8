package com.lorretix.cse.arkenstone.safe_beta.network;

import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import h.d0;

public interface ImageUploadCallback {
    void onUploadResult(String status, d0 response, Integer statusCode);

    TimeTracker getTracker();
}
