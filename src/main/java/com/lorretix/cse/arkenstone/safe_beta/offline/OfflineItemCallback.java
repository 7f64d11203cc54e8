/*
 * Receives an offline quiz item with an operation's success flag and message.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

public interface OfflineItemCallback {
    void onResult(OfflineQuizItem item, boolean success, String message);
}
