/*
 * Implements PhoneLogDao with SQL on the PhoneLog table through Room's helper classes. The
 * constructor prepares adapters that bind a PhoneLogEntry's fields to statement parameters, plus a
 * reusable statement for flagging rows sent. Writes run inside a transaction that commits only if
 * the statement finished. Reads turn each cursor row back into a PhoneLogEntry, copying id and
 * sent after construction because the constructor resets them. Every method blocks until the
 * database work is done.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PhoneLogDaoImpl implements PhoneLogDao {
    private final RoomDatabase database;

    public PhoneLogDaoImpl(RoomDatabase __db) {
        database = __db;
        // The adapters and the shared statement are built once per DAO, so their compiled SQL is
        // reused across calls.
        insertionAdapter = new EntityInsertionAdapter<PhoneLogEntry>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next autoincrement
                // id: a new entry keeps its default id 0 and gets, say, 15, while an entry with id
                // 7 is stored as 7. OR IGNORE skips an id that is already present silently instead
                // of raising a constraint error.
                return "INSERT OR IGNORE INTO `PhoneLog` (`id`,`message_uuid`,`client_timestamp`,`event_type`,`severity`,`params`,`oldmessage`,`sent`,`oldserver`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }
            @Override
            public void bind(SupportSQLiteStatement stmt, PhoneLogEntry value) {
                // Parameters are 1-based and follow the column order in the query; each nullable
                // string binds SQL NULL when the field is null.
                stmt.bindLong(1, value.id);
                if (value.messageUuid == null) {
                    stmt.bindNull(2);
                }
                else {
                    stmt.bindString(2, value.messageUuid);
                }
                if (value.clientTimestamp == null) {
                    stmt.bindNull(3);
                }
                else {
                    stmt.bindString(3, value.clientTimestamp);
                }
                if (value.eventType == null) {
                    stmt.bindNull(4);
                }
                else {
                    stmt.bindString(4, value.eventType);
                }
                if (value.severity == null) {
                    stmt.bindNull(5);
                }
                else {
                    stmt.bindString(5, value.severity);
                }
                if (value.params == null) {
                    stmt.bindNull(6);
                }
                else {
                    stmt.bindString(6, value.params);
                }
                if (value.oldMessage == null) {
                    stmt.bindNull(7);
                }
                else {
                    stmt.bindString(7, value.oldMessage);
                }
                // Booleans are stored as 1 or 0 to satisfy the NOT NULL integer columns.
                final int _tmp = value.sent ? 1 : 0;
                stmt.bindLong(8, _tmp);
                final int _tmp_1 = value.oldServer ? 1 : 0;
                stmt.bindLong(9, _tmp_1);
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<PhoneLogEntry>(__db) {
            @Override
            public String createQuery() {
                // Deletes by primary key only; the entry's other fields are ignored.
                return "DELETE FROM `PhoneLog` WHERE `id` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement stmt, PhoneLogEntry value) {
                stmt.bindLong(1, value.id);
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<PhoneLogEntry>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE resolves a constraint conflict by removing the conflicting row rather
                // than failing.
                return "UPDATE OR REPLACE `PhoneLog` SET `id` = ?,`message_uuid` = ?,`client_timestamp` = ?,`event_type` = ?,`severity` = ?,`params` = ?,`oldmessage` = ?,`sent` = ?,`oldserver` = ? WHERE `id` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement stmt, PhoneLogEntry value) {
                stmt.bindLong(1, value.id);
                if (value.messageUuid == null) stmt.bindNull(2); else stmt.bindString(2, value.messageUuid);
                if (value.clientTimestamp == null) stmt.bindNull(3); else stmt.bindString(3, value.clientTimestamp);
                if (value.eventType == null) stmt.bindNull(4); else stmt.bindString(4, value.eventType);
                if (value.severity == null) stmt.bindNull(5); else stmt.bindString(5, value.severity);
                if (value.params == null) stmt.bindNull(6); else stmt.bindString(6, value.params);
                if (value.oldMessage == null) stmt.bindNull(7); else stmt.bindString(7, value.oldMessage);
                stmt.bindLong(8, value.sent ? 1 : 0);
                stmt.bindLong(9, value.oldServer ? 1 : 0);
                // Parameter 1 sets the id and parameter 10 selects the row by the same value, so
                // the id stays unchanged, and an entry whose id is not stored updates no row.
                stmt.bindLong(10, value.id);
            }
        };
        markSentStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // message_uuid has no unique index, so every row sharing the value is flagged, not
                // just one.
                String _query = "UPDATE PhoneLog SET sent=1 WHERE message_uuid = ?";
                return _query;
            }
        };
    }

    private final EntityInsertionAdapter<PhoneLogEntry> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<PhoneLogEntry> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<PhoneLogEntry> updateAdapter;

    /**
     * Lends its compiled statement to one caller at a time through acquire and release; a
     * concurrent caller gets a fresh one.
     */
    private final SharedSQLiteStatement markSentStatement;

    @Override
    public void insert(final PhoneLogEntry entry) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back.
        database.beginTransaction();
        try {
            insertionAdapter.insert(entry);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<PhoneLogEntry> getUnsentForServer() {
        // Selects unsent rows whose oldserver flag is set; a table with no such rows yields an
        // empty list, not null.
        String _sql = "Select * from PhoneLog where sent=0 and oldserver=1";
        // Pooled query object with zero bound arguments; it goes back to the pool in finally.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        // false skips copying the cursor into memory; null passes no cancellation signal.
        Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of reading wrong data.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_uuid");
            int _cursorIndexOfClientTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "client_timestamp");
            int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
            int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            int _cursorIndexOfOldMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "oldmessage");
            int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
            int _cursorIndexOfOldServer = CursorUtil.getColumnIndexOrThrow(_cursor, "oldserver");
            // The capacity is the row count, so the list does not grow while it fills.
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
                // The constructor sets sent to false and leaves id at 0, so both are read from the
                // row afterwards; without this every returned entry would look new and unsent.
                _item = new PhoneLogEntry(_tmpMessageUuid,_tmpClientTimestamp,_tmpEventType,_tmpSeverity,_tmpParams,_tmpOldMessage,_tmpOldServer);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                // Any non-zero integer counts as true, matching how bind stores booleans as 1.
                _item.sent = _tmp_1 != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query run even if a row fails to convert.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PhoneLogEntry> getUnsent() {
        // Uses the same mapping as getUnsentForServer but without the oldserver filter, so it
        // returns a superset of that method's rows.
        String _sql = "Select * from PhoneLog where sent=0";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_uuid");
            int _cursorIndexOfClientTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "client_timestamp");
            int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
            int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            int _cursorIndexOfOldMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "oldmessage");
            int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
            int _cursorIndexOfOldServer = CursorUtil.getColumnIndexOrThrow(_cursor, "oldserver");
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
            _statement.release();
        }
    }

    @Override
    public void markSent(final String messageUuid) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = markSentStatement.acquire();
        // A null UUID binds SQL NULL, and message_uuid = NULL is never true in SQL, so no row
        // changes.
        if (messageUuid == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, messageUuid);
        }
        // The update runs in its own transaction, and the statement is released in finally so the
        // shared copy can be reused even after a failure.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            markSentStatement.release(_stmt);
        }
    }
}
