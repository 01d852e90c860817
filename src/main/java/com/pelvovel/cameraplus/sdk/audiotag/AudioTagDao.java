/*
 * Room data access for the audio_tag table, which looks tags up by photo path or by audio path and
 * inserts and deletes them.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AudioTagDao {
    @Query("SELECT * FROM audio_tag WHERE photo_path = :photoPath")
    AudioTagEntity getAudioTag(String photoPath);

    @Query("SELECT * FROM audio_tag WHERE path = :audioTagPath")
    AudioTagEntity[] getAudioTags(String audioTagPath);

    /**
     * A row with the same primary key is replaced, and the returned value is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(AudioTagEntity audioTag);

    @Delete
    void delete(AudioTagEntity audioTag);
}
