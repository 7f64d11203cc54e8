/*
 * Implements the database declared by AppDatabase for the single PhoneLog table. It supplies the
 * schema Room creates on first open, checks an existing file against that schema, and hands out
 * one PhoneLogDaoImpl. Room calls createOpenHelper and createInvalidationTracker while building
 * the database, and the delegate's methods then run as SQLite opens, creates or migrates the file.
 * Create, open and destructive-migration events are passed on to any callbacks registered in
 * mCallbacks.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile PhoneLogDao _phoneLogDao;

    /**
     * Creates the DAO lazily with double-checked locking on this instance, so every caller shares
     * one PhoneLogDaoImpl and its prepared statements.
     */
    @Override
    public PhoneLogDao getPhoneLogDao() {
        if (this._phoneLogDao != null) {
            return this._phoneLogDao;
        }
        synchronized(this) {
            if(this._phoneLogDao == null) {
                this._phoneLogDao = new PhoneLogDaoImpl(this);
            }
            return this._phoneLogDao;
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1; the two strings after the delegate are the hashes Room compares with
        // the row stored in room_master_table to detect a schema change.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is AUTOINCREMENT, so SQLite does not reuse an id after rows are deleted; sent
                // and oldserver are NOT NULL integers holding booleans as 0 or 1, and every text
                // column may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `PhoneLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_uuid` TEXT, `client_timestamp` TEXT, `event_type` TEXT, `severity` TEXT, `params` TEXT, `oldmessage` TEXT, `sent` INTEGER NOT NULL, `oldserver` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema hash so later opens can tell whether the file matches this
                // schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '99494e34de299de66c42e99ac25498e6')");
            }

            // Runs on a destructive migration: drops the table, then lets each registered callback
            // react to the data loss.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `PhoneLog`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open handle and starts change tracking on it before any registered
                // callback sees the open event.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before any migration step runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected shape of PhoneLog and compares it with the table read from the
            // file; a false result makes Room refuse to open the database and report both shapes.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsPhoneLog = new HashMap<>(9);
                // Column arguments are name, SQL type, not-null flag, primary key position (1 for
                // id, 0 for the rest), default value and origin; for example, sent is INTEGER, not
                // null and not part of the key.
                _columnsPhoneLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPhoneLog.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("client_timestamp", new TableInfo.Column("client_timestamp", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("severity", new TableInfo.Column("severity", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("oldmessage", new TableInfo.Column("oldmessage", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, 1));
                _columnsPhoneLog.put("oldserver", new TableInfo.Column("oldserver", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysPhoneLog = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesPhoneLog = new HashSet<>(0);
                TableInfo _infoPhoneLog = new TableInfo("PhoneLog", _columnsPhoneLog, _foreignKeysPhoneLog, _indicesPhoneLog);
                TableInfo _existingPhoneLog = TableInfo.read(_db, "PhoneLog");
                // TableInfo equality covers columns, foreign keys and indices, so an extra index
                // or a changed nullability in the file fails validation.
                if (_infoPhoneLog.equals(_existingPhoneLog)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "PhoneLog(com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLog).\n Expected:\n" + _infoPhoneLog + "\n" + " Found:\n" + _existingPhoneLog);
            }
        }, "99494e34de299de66c42e99ac25498e6", "6970921913af8fd7ae1c4a51977a1f6c");
        // Wraps the delegate in an open-helper configuration that uses the builder's file name, so
        // the factory chosen for this database opens it.
        SupportSQLiteOpenHelper.Configuration builder = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(builder);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Only PhoneLog is observed for changes; there are no shadow or view tables to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PhoneLog");
    }

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming are blocking disk work, so a call from the main thread throws
        // unless main-thread queries were allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `PhoneLog`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint flushes the deletions into the
            // main file and VACUUM shrinks it; VACUUM is skipped inside an outer transaction
            // because SQLite forbids it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
