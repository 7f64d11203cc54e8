package com.lorretix.cse.arkenstone.safe_beta.offline;

public interface OfflineQuizListener {
    void onStatusChanged(OfflineQuizItem item, String status);

    void onItemRemoved(OfflineQuizItem item);

    void onItemSubmitted(OfflineQuizItem item);

    void onItemDownloaded(OfflineQuizItem item);
}
