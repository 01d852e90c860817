/*
 * Groups a flat list of media items into albums by bucket and publishes them as LiveData, largest
 * first. It also holds the album the user last picked, so components sharing this model can react
 * to it.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAlbumViewModel extends ViewModel {

    private MutableLiveData<List<Album>> albums;
    private MutableLiveData<Album> selectedAlbum;

    public GalleryAlbumViewModel() {
        albums = new MutableLiveData<>();
        selectedAlbum = new MutableLiveData<>();
    }

    public LiveData<List<Album>> getAlbums() {
        return albums;
    }

    public LiveData<Album> getSelectedAlbum() {
        return selectedAlbum;
    }

    public void selectAlbum(Album album) {
        selectedAlbum.setValue(album);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        Map<String, Album> albumMap = new HashMap<>();
        List<Album> albumList = new ArrayList<>();

        // An album is created the first time its bucket appears, so every album has at least one
        // item and albums are in first-seen order before sorting.
        for (MediaItem mediaItem : mediaItems) {
            if (!albumMap.containsKey(mediaItem.getBucket())) {
                Album album = new Album(mediaItem.getBucket());
                albumList.add(album);
                albumMap.put(mediaItem.getBucket(), album);
            }
            albumMap.get(mediaItem.getBucket()).getMediaItems().add(mediaItem);
        }

        // Sorts by item count, largest first; the sort is stable, so ties keep first-seen order,
        // e.g. counts 2, 5, 5 become 5, 5, 2.
        Collections.sort(albumList, (o1, o2) -> o2.getMediaItems().size() - o1.getMediaItems().size());
        this.albums.postValue(albumList);
    }
}
