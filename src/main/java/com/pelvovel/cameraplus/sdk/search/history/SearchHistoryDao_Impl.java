/*
 * Implements the search history DAO against a RoomDatabase. Insert and clear each run inside their
 * own transaction. The history query is wrapped in LiveData that re-runs whenever the
 * search_history table changes. Each row maps to a SearchHistoryEntity through four columns, with
 * last_used_on stored as epoch milliseconds via DateConverter. Every method blocks on the database
 * and checks it is not inside a suspending transaction before touching it.
 */
package com.pelvovel.cameraplus.sdk.search.history;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchHistoryDao_Impl implements SearchHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SearchHistoryEntity> __insertionAdapterOfSearchHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearSearchHistory;

  public SearchHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchHistoryEntity = new EntityInsertionAdapter<SearchHistoryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting a suggestion text that already exists as the primary key
        // overwrites the whole row, refreshing score, id and last-used time instead of failing.
        // The column order here fixes the 1-based bind indices used below.
        return "INSERT OR REPLACE INTO `search_history` (`suggestion`,`score`,`id`,`last_used_on`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistoryEntity value) {
        // Null strings are bound with bindNull rather than bindString, so a null id or suggestion
        // reaches SQL as NULL.
        if (value.getSuggestion() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSuggestion());
        }
        stmt.bindLong(2, value.getScore());
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        final Long _tmp;
        // Date becomes epoch milliseconds, and a null date stays null and is stored as SQL NULL.
        _tmp = DateConverter.dateToTimestamp(value.getLastUsedOn());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfClearSearchHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM search_history";
        return _query;
      }
    };
  }

  @Override
  public void insert(SearchHistoryEntity searchHistoryEntity) {
    // Room rejects database work from the main thread unless the builder allows it, and this
    // builder does not, so callers must be on a background thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchHistoryEntity.insert(searchHistoryEntity);
      // If this is skipped because the insert threw, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearSearchHistory() {
    __db.assertNotSuspendingTransaction();
    // The delete statement is compiled once and shared. Acquire is paired with the release in
    // finally so later calls can reuse it even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSearchHistory.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearSearchHistory.release(_stmt);
    }
  }

  @Override
  public LiveData<List<SearchHistoryEntity>> getSearchHistory() {
    final String _sql = "SELECT * FROM search_history ORDER BY last_used_on DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observing search_history makes any insert or clear through this database trigger a fresh
    // query for active observers. The false flag runs the callable outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"search_history"}, false, new Callable<List<SearchHistoryEntity>>() {
      @Override
      public List<SearchHistoryEntity> call() throws Exception {
        // Runs each time the LiveData recomputes. The cursor is closed in finally even if a column
        // lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSuggestion = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestion");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLastUsedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used_on");
          // Sized to the row count, so an empty table yields an empty list rather than null.
          final List<SearchHistoryEntity> _result = new ArrayList<SearchHistoryEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SearchHistoryEntity _item;
            _item = new SearchHistoryEntity();
            final String _tmpSuggestion;
            _tmpSuggestion = _cursor.getString(_cursorIndexOfSuggestion);
            _item.setSuggestion(_tmpSuggestion);
            final int _tmpScore;
            _tmpScore = _cursor.getInt(_cursorIndexOfScore);
            _item.setScore(_tmpScore);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final Date _tmpLastUsedOn;
            final Long _tmp;
            // Checked before reading so a NULL column maps to a null Date instead of a number.
            if (_cursor.isNull(_cursorIndexOfLastUsedOn)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfLastUsedOn);
            }
            _tmpLastUsedOn = DateConverter.fromTimestamp(_tmp);
            _item.setLastUsedOn(_tmpLastUsedOn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query object is reused on every re-run, so it is only returned to the pool
        // once the callable itself is collected.
        _statement.release();
      }
    });
  }
}
