package com.lorretix.cse.arkenstone.safe_beta.logging;

import androidx.room.j_2;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile PhoneLogDao _phoneLogDao;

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
    protected c.s.a.c_2 f(androidx.room.a config) {
        // The 1 passed here is the schema version; raising it without a migration drops and
        // recreates the table through b.
        l _openCallback = new l(config, new l.a(1) {
            @Override
            public void a(c.s.a.b_2 _db) {
                // Runs only when the database file is first created, so a column change here does
                // not reach existing installs without a version bump.
                _db.B("CREATE TABLE IF NOT EXISTS `PhoneLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_uuid` TEXT, `client_timestamp` TEXT, `event_type` TEXT, `severity` TEXT, `params` TEXT, `oldmessage` TEXT, `sent` INTEGER NOT NULL, `oldserver` INTEGER NOT NULL)");
                _db.B("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash must equal the identity hash passed below; a mismatch makes Room reject
                // the file on open.
                _db.B("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '99494e34de299de66c42e99ac25498e6')");
            }

            @Override
            public void b(c.s.a.b_2 _db) {
                // Drops the table with all unsent logs, so any pending rows are lost on a
                // destructive recreation.
                _db.B("DROP TABLE IF EXISTS `PhoneLog`");
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((j_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(_db);
                    }
                }
            }

            @Override
            protected void c(c.s.a.b_2 _db) {
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((j_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void d(c.s.a.b_2 _db) {
                // The open database is stored before the callbacks run, so callbacks that query
                // through this instance see a live connection.
                AppDatabase_Impl.this.a_4 = _db;
                AppDatabase_Impl.this.m(_db);
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((j_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void e(c.s.a.b_2 _db) {
            }

            @Override
            public void f(c.s.a.b_2 _db) {
                androidx.room.s.c_2.a(_db);
            }

            @Override
            protected l.b_2 g(c.s.a.b_2 _db) {
                // Each column's type, not-null flag and primary-key position must match the CREATE
                // statement exactly, or validation fails on every open.
                HashMap<String, androidx.room.s.f_2.a> _columnsPhoneLog = new HashMap<>(9);
                // id is the only primary-key column (position 1); all others use 0.
                _columnsPhoneLog.put("id", new androidx.room.s.f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsPhoneLog.put("message_uuid", new androidx.room.s.f_2.a("message_uuid", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("client_timestamp", new androidx.room.s.f_2.a("client_timestamp", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("event_type", new androidx.room.s.f_2.a("event_type", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("severity", new androidx.room.s.f_2.a("severity", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("params", new androidx.room.s.f_2.a("params", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("oldmessage", new androidx.room.s.f_2.a("oldmessage", "TEXT", false, 0, null, 1));
                _columnsPhoneLog.put("sent", new androidx.room.s.f_2.a("sent", "INTEGER", true, 0, null, 1));
                _columnsPhoneLog.put("oldserver", new androidx.room.s.f_2.a("oldserver", "INTEGER", true, 0, null, 1));
                HashSet<androidx.room.s.f_2.b_2> _foreignKeysPhoneLog = new HashSet<>(0);
                HashSet<androidx.room.s.f_2.d_2> _indicesPhoneLog = new HashSet<>(0);
                androidx.room.s.f_2 _infoPhoneLog = new androidx.room.s.f_2("PhoneLog", _columnsPhoneLog, _foreignKeysPhoneLog, _indicesPhoneLog);
                androidx.room.s.f_2 _existingPhoneLog = androidx.room.s.f_2.a(_db, "PhoneLog");
                // A mismatch returns false with both schemas in the message, which Room reports as
                // a failure instead of opening a stale table.
                if (_infoPhoneLog.equals(_existingPhoneLog)) {
                    return new l.b_2(true, null);
                }
                return new l.b_2(false, "PhoneLog(com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLog).\n Expected:\n" + _infoPhoneLog + "\n" + " Found:\n" + _existingPhoneLog);
            }
        }, "99494e34de299de66c42e99ac25498e6", "6970921913af8fd7ae1c4a51977a1f6c");
        // The database name and open callback go into the helper config, so the helper invokes the
        // callback on create, open and version change.
        c.s.a.c_2.b_2 builder = c.s.a.c_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
        return config.a.a(builder);
    }

    @Override
    protected androidx.room.g_2 e() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // PhoneLog is the only table tracked for invalidation; a new table must be added here as
        // well.
        return new androidx.room.g_2(this, _shadowTablesMap, _viewTables, "PhoneLog");
    }
}
