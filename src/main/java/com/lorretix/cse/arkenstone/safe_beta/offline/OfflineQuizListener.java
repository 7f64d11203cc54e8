package com.lorretix.cse.arkenstone.safe_beta.offline;

/**
 * Callbacks for an offline quiz item's status changes, removal, start and download.
 */
public interface OfflineQuizListener {
    void onStatusChanged(OfflineQuizItem item, String status);

    void onItemRemoved(OfflineQuizItem item);

    void onItemStarted(OfflineQuizItem item);

    void onItemDownloaded(OfflineQuizItem item);
}
