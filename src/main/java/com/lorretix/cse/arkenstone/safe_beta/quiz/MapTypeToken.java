/*
 * Gson type token for a map from String keys to Object values, holding a SubmitCallback.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapTypeToken extends TypeToken<Map<String, Object>>{
    final SubmitCallback callback;
    MapTypeToken(SubmitCallback callback) {
        this.callback=callback;
    }
}
