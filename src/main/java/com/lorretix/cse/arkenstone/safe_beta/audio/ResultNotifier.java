/*
 * Shared notifier created on the first getInstance call. Each call replaces the static listener,
 * and publish stores non-empty strings in lastMessage and forwards them to it, while clear resets
 * only lastMessage.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

public class ResultNotifier {

    public static ResultNotifier instance;
    public static String lastMessage;
    public static ResultListener listener;

    private String buffer = null;

    public static ResultNotifier getInstance(ResultListener listener) {
        if(instance == null) {
            instance = new ResultNotifier();
        }
        ResultNotifier.listener = listener;
        return instance;
    }

    public void clear() {
        lastMessage = null;
    }

    public void publish(String m) {
        if(m.length() > 0) {
            lastMessage = m;
            listener.onResult(m);
        }
    }
}
