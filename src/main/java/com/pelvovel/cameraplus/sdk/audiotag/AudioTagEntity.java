/*
 * Room row in the audio_tag table that links one recorded audio file, stored as a file path or
 * content URI string, to the photo it belongs to.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "audio_tag")
public class AudioTagEntity {
    /**
     * While id is 0, Room treats it as unset and assigns a new one on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String path;
    /**
     * Only this column is renamed; path is stored under its field name.
     */
    @ColumnInfo(name = "photo_path")
    private String photoPath;

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
