/*
 * Builds the SQLite open helper for the search history store and answers Room's lifecycle hooks.
 * Those hooks create and drop the single search_history table, check the schema on disk against
 * the expected one, and pass create, open and destructive-migration events on to any registered
 * callbacks. The invalidation tracker watches that one table, so observers hear when it changes.
 * clearAllTables empties the table inside a transaction and then compacts the file.
 */
package com.pelvovel.cameraplus.sdk.search.history;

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

/**
 * Room finds this class by name (SearchHistoryDatabase + "_Impl"). The schema follows
 * SearchHistoryEntity: suggestion is the text primary key, then score, id and last_used_on (epoch
 * milliseconds through DateConverter), the columns SearchHistoryDao_Impl reads and writes.
 */
public final class SearchHistoryDatabase_Impl extends SearchHistoryDatabase {
    /**
     * volatile so that threads reading without the lock in searchHistoryDao see a DAO that was
     * written under the lock.
     */
    private volatile SearchHistoryDao _searchHistoryDao;

    /**
     * The delegate is for schema version 1, and RoomOpenHelper calls its hooks only while the file
     * is being opened, so none of them runs before the first open.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The identity hash passed at the end must equal the one inserted into room_master_table
        // in createAllTables. Room compares them to detect schema changes.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Must agree with onValidateSchema below.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`suggestion` TEXT NOT NULL, `score` INTEGER NOT NULL, `id` TEXT, `last_used_on` INTEGER, PRIMARY KEY(`suggestion`))");
                // IF NOT EXISTS lets this run on a file that already has the tables, and INSERT OR
                // REPLACE then keeps a single row for the hash instead of adding another.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '742f98eaaa99ff2a772813ebbb280c01')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the data table is dropped. After that, callbacks learn that the stored rows
                // are gone.
                _db.execSQL("DROP TABLE IF EXISTS `search_history`");
                // The null check covers a database built without callbacks.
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
                // mDatabase is set before the invalidation tracker is initialised from it.
                mDatabase = _db;
                // The tracker is set up before the user onOpen callbacks run, so those callbacks
                // find it ready.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Room's FTS content-sync triggers are removed before migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Nothing is restored here, since this schema has no FTS tables or views that would
            // need triggers again.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The initial capacity of 4 matches the four columns.
                final HashMap<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(4);
                // Arguments are name, type, not-null and primary key position (1 for suggestion,
                // 0 for the others).
                _columnsSearchHistory.put("suggestion", new TableInfo.Column("suggestion", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchHistory.put("score", new TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchHistory.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchHistory.put("last_used_on", new TableInfo.Column("last_used_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys or indices are expected, so an index present on disk makes
                // validation fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSearchHistory = new TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
                // If the table is missing, the info read back has no columns and does not equal
                // the expected one.
                final TableInfo _existingSearchHistory = TableInfo.read(_db, "search_history");
                if (! _infoSearchHistory.equals(_existingSearchHistory)) {
                    // The message lists the expected and found schema side by side so a mismatch
                    // can be traced to a column.
                    return new RoomOpenHelper.ValidationResult(false, "search_history(com.pelvovel.cameraplus.sdk.search.history.SearchHistoryEntity).\n"
                            + " Expected:\n" + _infoSearchHistory + "\n"
                            + " Found:\n" + _existingSearchHistory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "742f98eaaa99ff2a772813ebbb280c01", "9d0179ac07a299c89db94003f6bc9433");
        // The file name comes from the builder's configuration.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration picks the SQLite implementation that opens the file.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables and no views to map onto base
        // tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "search_history");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete, checkpoint and VACUUM can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Using RoomDatabase's transaction methods rather than _db directly lets Room's
            // invalidation tracking see the delete.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `search_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint moves write-ahead log contents into the main file before VACUUM. The
            // cursor is closed at once because only its side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still
            // open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SearchHistoryDao searchHistoryDao() {
        // Double-checked lazy creation on the volatile field, so each database instance creates at
        // most one DAO.
        if (_searchHistoryDao != null) {
            return _searchHistoryDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, because another thread may have created the DAO
                // between the first check and entering the block.
                if(_searchHistoryDao == null) {
                    _searchHistoryDao = new SearchHistoryDao_Impl(this);
                }
                return _searchHistoryDao;
            }
        }
    }
}
