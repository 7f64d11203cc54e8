/*
 * Routes log records from QuizLogger into the PhoneLog table and exports the unsent ones to a
 * file. init must run first, since it sets the static database and DAO that the other methods
 * read. Inserts, exports and sent-flagging are queued on AppDatabase's shared executor, and export
 * results reach the single registered ExportCallback on that worker thread.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

import android.content.Context;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhoneLogManager {
    static AppDatabase database;
    static List<PhoneLogEntry> entries;
    static PhoneLogDao dao;

    public interface ExportCallback {
        void onExportFinished(boolean success, ArrayList<String> messagesExported);
    }

    /**
     * Only one callback is kept; setting another replaces it, and null turns notifications off.
     */
    static ExportCallback callback;

    public static void setCallback(ExportCallback callback) {
        PhoneLogManager.callback = callback;
    }

    public static void init(Context context) {
        database = AppDatabase.getInstance(context);
        dao = database.getPhoneLogDao();
    }

    public static void log(QuizLogger.LogEntry log) {
        try {
            // The session id becomes messageUuid and isFlagged becomes oldServer, so flagged
            // records are the ones getPendingEntries returns while they stay unsent.
            PhoneLogEntry entry = new PhoneLogEntry(log.getSessionId(), log.getTimestamp(), log.getEventType().name(), log.getSeverity().name(), log.getParams(), log.getMessage(), log.isFlagged());
            AppDatabase.executor.execute(() -> {
                dao.insert(entry);
            });
        } catch (Exception e) {
            Log.e(PhoneLogManager.class.getSimpleName(), e.getMessage());
        }
    }

    public static void exportLogs(String logLocation) {
        AppDatabase.executor.execute(() -> {
            ArrayList<String> messagesExported = new ArrayList<String>();
            // With four worker threads, an insert queued earlier may still be running, so its row
            // may or may not be exported.
            entries = dao.getUnsent();
            File exportedLog = FileUtils.getInternalFile(logLocation);
            try {
                try (FileWriter fw = new FileWriter(exportedLog)) {
                    for (PhoneLogEntry entry : entries) {
                        fw.append(entry.toCsvLine());
                        fw.append("\n");
                        // UUIDs are collected as lines are written; if writing fails midway, the
                        // callback still gets the ones already appended.
                        messagesExported.add(entry.messageUuid);
                    }
                    fw.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onExportFinished(false, messagesExported);
                }
                return;
            }
            if (callback != null) {
                // Success means the file exists after writing; no rows are flagged sent here,
                // which is left to markAsSent.
                callback.onExportFinished(exportedLog.exists(), messagesExported);
            }
        });
    }

    public static List<PhoneLogEntry> getPendingEntries() {
        // Runs the query synchronously on the calling thread, unlike the other methods.
        return dao.getUnsentForServer();
    }

    public static void markAsSent(ArrayList<String> messageUuids) {
        Log.i(">>>>>>>>>", "Inside update entries to sent");
        // Each UUID is flagged in its own transaction, so a failure partway leaves the earlier
        // ones flagged.
        AppDatabase.executor.execute(()-> {
            Log.i(">>>>>>>>>", "Inside executer");
            for(String msgUuid: messageUuids) {
                dao.markSent(msgUuid);
            }
        });
    }
}
