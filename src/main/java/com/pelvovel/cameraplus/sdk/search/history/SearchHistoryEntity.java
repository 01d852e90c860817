/*
 * Room entity for the search_history table, with one row per distinct suggestion text. It stores
 * the suggestion's score and id plus the time it was last used. The DAO orders rows by that time,
 * newest first.
 */
package com.pelvovel.cameraplus.sdk.search.history;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;

import java.util.Date;

/**
 * Entity for storage of search suggestion history.
 *
 * @see SearchHistoryDatabase
 * @see SearchHistoryDao
 * @see SearchHistoryRepository
 */
@Entity(tableName = "search_history")
public class SearchHistoryEntity {

    /**
     * The suggestion text is the primary key. With the DAO's REPLACE strategy, inserting the same
     * text again overwrites its row instead of adding a duplicate.
     */
    @NonNull
    @PrimaryKey
    private String suggestion;

    @ColumnInfo(name = "score")
    private int score;

    @ColumnInfo(name = "id")
    private String id;

    @ColumnInfo(name = "last_used_on")
    private Date lastUsedOn;

    /**
     * Copies text, id and score only. lastUsedOn stays null until the repository stamps it just
     * before insert.
     */
    public static SearchHistoryEntity toEntity(SearchSuggestion searchSuggestion) {
        SearchHistoryEntity entity = new SearchHistoryEntity();
        entity.setSuggestion(searchSuggestion.getSuggestion());
        entity.setId(searchSuggestion.getId());
        entity.setScore(searchSuggestion.getScore());
        return entity;
    }

    public String getId() {
        return id;
    }

    public Date getLastUsedOn() {
        return lastUsedOn;
    }

    public int getScore() {
        return score;
    }

    @NonNull
    public String getSuggestion() {
        return suggestion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastUsedOn(Date lastUsedOn) {
        this.lastUsedOn = lastUsedOn;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Must not be null, since the column backs the primary key.
     */
    public void setSuggestion(@NonNull String suggestion) {
        this.suggestion = suggestion;
    }

}
