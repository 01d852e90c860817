/*
 * Room's concrete database class builds the SQLite open helper, whose delegate creates, validates
 * and drops the audio_tag table. It also sets up change tracking for that table and lazily creates
 * the single AudioTagDao_Impl.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AudioTagDatabase_Impl extends AudioTagDatabase {
    private volatile AudioTagDao _audioTagDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is version 1. The two hash strings are the expected schema identity and the
        // legacy one, which RoomOpenHelper compares with the hash stored in room_master_table when
        // opening.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is an AUTOINCREMENT primary key, while path and photo_path are nullable TEXT
                // columns with no index.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_tag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `photo_path` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash in room_master_table so that later opens can
                // detect a schema that does not match this code.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d5fa3017719bba818e2ed3607f4bbce')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only audio_tag is dropped, and registered callbacks are told that a destructive
                // migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `audio_tag`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The opened database is stored and the invalidation tracker initialised before
                // the registered callbacks run.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Room removes its FTS sync triggers before migrating; this schema has no FTS
                // table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected columns: id is INTEGER, not null, at primary key position 1; path and
                // photo_path are nullable TEXT. None has a default, and there are no foreign keys
                // or indices. The table read from disk must equal this exactly, or the result is
                // invalid and its message lists the expected and found definitions.
                final HashMap<String, TableInfo.Column> _columnsAudioTag = new HashMap<String, TableInfo.Column>(3);
                _columnsAudioTag.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAudioTag.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAudioTag.put("photo_path", new TableInfo.Column("photo_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAudioTag = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAudioTag = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAudioTag = new TableInfo("audio_tag", _columnsAudioTag, _foreignKeysAudioTag, _indicesAudioTag);
                final TableInfo _existingAudioTag = TableInfo.read(_db, "audio_tag");
                if (! _infoAudioTag.equals(_existingAudioTag)) {
                    return new RoomOpenHelper.ValidationResult(false, "audio_tag(com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity).\n"
                            + " Expected:\n" + _infoAudioTag + "\n"
                            + " Found:\n" + _existingAudioTag);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5d5fa3017719bba818e2ed3607f4bbce", "5db10a869e3d7b8424fde4f1fe030238");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only changes to audio_tag itself are tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_tag");
    }

    @Override
    public void clearAllTables() {
        // Rejected on the main thread unless Room allows main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `audio_tag`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes the log back into the
            // database file. VACUUM then shrinks the file, but SQLite cannot run it inside a
            // transaction, so it is skipped while one is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AudioTagDao audioTagDao() {
        // Lazily creates one DAO per database instance. The volatile read avoids locking once the
        // DAO is set, and the second null check under the lock stops two threads from both
        // creating one.
        if (_audioTagDao != null) {
            return _audioTagDao;
        } else {
            synchronized(this) {
                if(_audioTagDao == null) {
                    _audioTagDao = new AudioTagDao_Impl(this);
                }
                return _audioTagDao;
            }
        }
    }
}
