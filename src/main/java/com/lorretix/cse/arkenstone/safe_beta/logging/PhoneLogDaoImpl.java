package com.lorretix.cse.arkenstone.safe_beta.logging;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m;
import androidx.room.p;

import java.util.ArrayList;
import java.util.List;

public final class PhoneLogDaoImpl implements PhoneLogDao {
    private final j_2 database;

    /**
     * All statements are prepared against the same database so they share its transaction and
     * locking.
     */
    public PhoneLogDaoImpl(j_2 __db) {
        database = __db;
        insertionAdapter = new c_2<PhoneLogEntry>(__db) {
            @Override
            public String d() {
                // With OR IGNORE, a conflicting row is skipped silently rather than raising an
                // error.
                return "INSERT OR IGNORE INTO `PhoneLog` (`id`,`message_uuid`,`client_timestamp`,`event_type`,`severity`,`params`,`oldmessage`,`sent`,`oldserver`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }
            @Override
            public void g(c.s.a.f_2 stmt, PhoneLogEntry value) {
                // An id of 0 is bound here, then nullif turns it into NULL so SQLite assigns the
                // next key.
                stmt.o0(1, value.id);
                // Null strings are bound as SQL NULL because all text columns allow it.
                if (value.messageUuid == null) {
                    stmt.O(2);
                }
                else {
                    stmt.C(2, value.messageUuid);
                }
                if (value.clientTimestamp == null) {
                    stmt.O(3);
                }
                else {
                    stmt.C(3, value.clientTimestamp);
                }
                if (value.eventType == null) {
                    stmt.O(4);
                }
                else {
                    stmt.C(4, value.eventType);
                }
                if (value.severity == null) {
                    stmt.O(5);
                }
                else {
                    stmt.C(5, value.severity);
                }
                if (value.params == null) {
                    stmt.O(6);
                }
                else {
                    stmt.C(6, value.params);
                }
                if (value.oldMessage == null) {
                    stmt.O(7);
                }
                else {
                    stmt.C(7, value.oldMessage);
                }
                // Booleans are stored as 0 or 1 to satisfy the NOT NULL integer columns.
                final int _tmp = value.sent ? 1 : 0;
                stmt.o0(8, _tmp);
                final int _tmp_1 = value.oldServer ? 1 : 0;
                stmt.o0(9, _tmp_1);
            }
        };
        deletionAdapter = new b_2<PhoneLogEntry>(__db) {
            @Override
            public String d() {
                return "DELETE FROM `PhoneLog` WHERE `id` = ?";
            }
        };
        updateAdapter = new b_2<PhoneLogEntry>(__db) {
            @Override
            public String d() {
                return "UPDATE OR REPLACE `PhoneLog` SET `id` = ?,`message_uuid` = ?,`client_timestamp` = ?,`event_type` = ?,`severity` = ?,`params` = ?,`oldmessage` = ?,`sent` = ?,`oldserver` = ? WHERE `id` = ?";
            }
        };
        markSentStatement = new p(__db) {
            @Override
            public String d() {
                // Matches by uuid, not id, so rows that share a uuid are marked together.
                String _query = "UPDATE PhoneLog SET sent=1 WHERE message_uuid = ?";
                return _query;
            }
        };
    }

    private final c_2<PhoneLogEntry> insertionAdapter;

    private final b_2<PhoneLogEntry> deletionAdapter;

    private final b_2<PhoneLogEntry> updateAdapter;

    private final p markSentStatement;

    @Override
    public void insert(final PhoneLogEntry entry) {
        // Checks that it is not on the main thread before touching the database.
        database.b();
        database.c();
        try {
            insertionAdapter.h(entry);
            // Marks the transaction as successful; without this call, g rolls the insert back.
            database.r();
        } finally {
            database.g();
        }
    }

    @Override
    public List<PhoneLogEntry> getUnsentForServer() {
        // No ORDER BY, so row order is whatever SQLite returns.
        String _sql = "Select * from PhoneLog where sent=0 and oldserver=1";
        m _statement = m.c(_sql, 0);
        database.b();
        Cursor _cursor = androidx.room.s.c_2.b(database, _statement, false, null);
        try {
            int _cursorIndexOfId = androidx.room.s.b_2.b(_cursor, "id");
            int _cursorIndexOfMessageUuid = androidx.room.s.b_2.b(_cursor, "message_uuid");
            int _cursorIndexOfClientTimestamp = androidx.room.s.b_2.b(_cursor, "client_timestamp");
            int _cursorIndexOfEventType = androidx.room.s.b_2.b(_cursor, "event_type");
            int _cursorIndexOfSeverity = androidx.room.s.b_2.b(_cursor, "severity");
            int _cursorIndexOfParams = androidx.room.s.b_2.b(_cursor, "params");
            int _cursorIndexOfOldMessage = androidx.room.s.b_2.b(_cursor, "oldmessage");
            int _cursorIndexOfSent = androidx.room.s.b_2.b(_cursor, "sent");
            int _cursorIndexOfOldServer = androidx.room.s.b_2.b(_cursor, "oldserver");
            // The list is sized to the row count; an empty table yields an empty list, not null.
            final List<PhoneLogEntry> _result = new ArrayList<PhoneLogEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpMessageUuid;
                _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
                final String _tmpClientTimestamp;
                _tmpClientTimestamp = _cursor.getString(_cursorIndexOfClientTimestamp);
                final String _tmpEventType;
                _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
                final String _tmpSeverity;
                _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
                final String _tmpParams;
                _tmpParams = _cursor.getString(_cursorIndexOfParams);
                final String _tmpOldMessage;
                _tmpOldMessage = _cursor.getString(_cursorIndexOfOldMessage);
                final boolean _tmpOldServer;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfOldServer);
                _tmpOldServer = _tmp != 0;
                final PhoneLogEntry _item;
                _item = new PhoneLogEntry(_tmpMessageUuid,_tmpClientTimestamp,_tmpEventType,_tmpSeverity,_tmpParams,_tmpOldMessage,_tmpOldServer);
                // id and sent are set after construction because the constructor takes neither and
                // resets sent to false.
                _item.id = _cursor.getInt(_cursorIndexOfId);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                _item.sent = _tmp_1 != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and statement are released even if reading a row throws.
            _cursor.close();
            _statement.f();
        }
    }

    @Override
    public List<PhoneLogEntry> getUnsent() {
        String _sql = "Select * from PhoneLog where sent=0";
        m _statement = m.c(_sql, 0);
        // Same main-thread check as insert; this read runs outside a transaction.
        database.b();
        Cursor _cursor = androidx.room.s.c_2.b(database, _statement, false, null);
        try {
            int _cursorIndexOfId = androidx.room.s.b_2.b(_cursor, "id");
            int _cursorIndexOfMessageUuid = androidx.room.s.b_2.b(_cursor, "message_uuid");
            int _cursorIndexOfClientTimestamp = androidx.room.s.b_2.b(_cursor, "client_timestamp");
            int _cursorIndexOfEventType = androidx.room.s.b_2.b(_cursor, "event_type");
            int _cursorIndexOfSeverity = androidx.room.s.b_2.b(_cursor, "severity");
            int _cursorIndexOfParams = androidx.room.s.b_2.b(_cursor, "params");
            int _cursorIndexOfOldMessage = androidx.room.s.b_2.b(_cursor, "oldmessage");
            int _cursorIndexOfSent = androidx.room.s.b_2.b(_cursor, "sent");
            int _cursorIndexOfOldServer = androidx.room.s.b_2.b(_cursor, "oldserver");
            final List<PhoneLogEntry> _result = new ArrayList<PhoneLogEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpMessageUuid;
                _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
                final String _tmpClientTimestamp;
                _tmpClientTimestamp = _cursor.getString(_cursorIndexOfClientTimestamp);
                final String _tmpEventType;
                _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
                final String _tmpSeverity;
                _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
                final String _tmpParams;
                _tmpParams = _cursor.getString(_cursorIndexOfParams);
                final String _tmpOldMessage;
                _tmpOldMessage = _cursor.getString(_cursorIndexOfOldMessage);
                final boolean _tmpOldServer;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfOldServer);
                _tmpOldServer = _tmp != 0;
                final PhoneLogEntry _item;
                _item = new PhoneLogEntry(_tmpMessageUuid,_tmpClientTimestamp,_tmpEventType,_tmpSeverity,_tmpParams,_tmpOldMessage,_tmpOldServer);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                _item.sent = _tmp_1 != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.f();
        }
    }

    @Override
    public void markSent(final String messageUuid) {
        database.b();
        // Takes a shared statement, which must be returned in finally so later calls can reuse it.
        final c.s.a.f_2 _stmt = markSentStatement.a();
        if (messageUuid == null) {
            _stmt.O(1);
        } else {
            _stmt.C(1, messageUuid);
        }
        database.c();
        try {
            // Zero matching rows is not an error; the update simply changes nothing.
            _stmt.G();
            database.r();
        } finally {
            database.g();
            markSentStatement.f(_stmt);
        }
    }
}
