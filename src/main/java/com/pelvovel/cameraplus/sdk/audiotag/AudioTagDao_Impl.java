/*
 * Implements AudioTagDao over a RoomDatabase. Inserts and deletes go through prebuilt adapters
 * inside a transaction. Each query binds its argument, reads the columns by name and maps the rows
 * to AudioTagEntity objects.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AudioTagDao_Impl implements AudioTagDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AudioTagEntity> __insertionAdapterOfAudioTagEntity;

    private final EntityDeletionOrUpdateAdapter<AudioTagEntity> __deletionAdapterOfAudioTagEntity;

    public AudioTagDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAudioTagEntity = new EntityInsertionAdapter<AudioTagEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an unsaved entity gets a fresh
                // AUTOINCREMENT id, while any other id replaces the row with that id. For example,
                // id 0 inserts a new row and id 5 overwrites row 5.
                return "INSERT OR REPLACE INTO `audio_tag` (`id`,`path`,`photo_path`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioTagEntity value) {
                stmt.bindLong(1, value.getId());
                // Null strings are bound as SQL NULL, matching the nullable TEXT columns.
                if (value.getPath() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getPath());
                }
                if (value.getPhotoPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPhotoPath());
                }
            }
        };
        this.__deletionAdapterOfAudioTagEntity = new EntityDeletionOrUpdateAdapter<AudioTagEntity>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches on id alone; the path fields of the passed entity are ignored.
                return "DELETE FROM `audio_tag` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioTagEntity value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public long insert(AudioTagEntity audioTag) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // setTransactionSuccessful runs before the return, so endTransaction in the finally block
        // commits. If the insert throws, endTransaction runs without that call and rolls the
        // insert back.
        try {
            long _result = __insertionAdapterOfAudioTagEntity.insertAndReturnId(audioTag);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(AudioTagEntity audioTag) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfAudioTagEntity.handle(audioTag);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AudioTagEntity getAudioTag(String photoPath) {
        // A null photo path is bound as NULL, and photo_path = NULL is never true in SQL, so a
        // null argument returns null.
        final String _sql = "SELECT * FROM audio_tag WHERE photo_path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (photoPath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, photoPath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are looked up by name, so the mapping does not depend on the column
            // order of SELECT *; a missing column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_path");
            final AudioTagEntity _result;
            // Only the first matching row is read, so any others sharing the photo path are
            // ignored; no match returns null.
            if (_cursor.moveToFirst()) {
                _result = new AudioTagEntity();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _result.setPath(_tmpPath);
                final String _tmpPhotoPath;
                _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _result.setPhotoPath(_tmpPhotoPath);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled statement released even if mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public AudioTagEntity[] getAudioTags(String audioTagPath) {
        final String _sql = "SELECT * FROM audio_tag WHERE path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (audioTagPath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, audioTagPath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_path");
            // The array is sized from the row count and filled in cursor order; no match gives an
            // empty array, never null.
            final AudioTagEntity[] _result = new AudioTagEntity[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final AudioTagEntity _item;
                _item = new AudioTagEntity();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _item.setPath(_tmpPath);
                final String _tmpPhotoPath;
                _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _item.setPhotoPath(_tmpPhotoPath);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
