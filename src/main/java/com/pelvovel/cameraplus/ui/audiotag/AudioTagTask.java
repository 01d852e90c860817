/*
 * Records one audio clip to a path fixed at construction, then attaches the finished file to each
 * given media item. Callers start with startRecording, which reports failure as an Error and
 * success as null. They later call stopAndAttach, which stops the recorder and stores the
 * repository's entity, possibly null, on every item.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import android.content.ContentResolver;
import android.os.Build;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class AudioTagTask {
    private ContentResolver contentResolver;
    private AudioTagRecorder recorder;
    private AudioTagRepository repository;
    private String path;
    private List<MediaItem> items;

    AudioTagTask(ContentResolver contentResolver, AudioTagRecorder recorder, AudioTagRepository repository, List<MediaItem> items) {
        this.contentResolver = contentResolver;
        this.recorder = recorder;
        this.repository = repository;
        this.items = items;

        // Fixed once, so both calls use the same file; if it is null, startRecording fails without
        // touching the recorder.
        path = repository.generatePath();
    }

    String stopAndAttach() {
        recorder.stopRecording();

        File file = new File(path);
        String result = path;

        // From Android Q the ContentResolver overload is used, and the result becomes the last
        // non-null entity's path; otherwise, or if every entity is null, the recorded path is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (MediaItem item : items) {
                AudioTagEntity entity = repository.addAudioTag(contentResolver, file, item.getFileUri().getPath());
                item.setAudioTagEntity(entity);
                if (entity != null) {
                    result = entity.getPath();
                }
            }
        } else {
            for (MediaItem item : items) {
                item.setAudioTagEntity(repository.addAudioTag(file, item.getFileUri().getPath()));
            }
        }
        return result;
    }

    AudioTagController.Error startRecording() {
        if (path == null) {
            return AudioTagController.Error.IO_EXCEPTION;
        } else {
            try {
                recorder.startRecording(path);
            } catch (IOException | RuntimeException e) {
                Timber.e(e);
                recorder.stopRecording();
                return AudioTagController.Error.IO_EXCEPTION;
            }
        }

        return null;
    }
}
