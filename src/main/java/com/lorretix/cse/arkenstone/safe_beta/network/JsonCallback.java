/*
 * Receives either two parsed JSON objects or an error code with a description.
 */
package com.lorretix.cse.arkenstone.safe_beta.network;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonResult(JSONObject data, JSONObject response);
    void onError(int code, String description);
}
