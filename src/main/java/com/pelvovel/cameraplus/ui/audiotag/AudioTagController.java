package com.pelvovel.cameraplus.ui.audiotag;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Records, plays and deletes audio tags of gallery items. Recording and deletion run in order on
 * one worker thread, and their callbacks are called there; playback runs on the caller's thread.
 */
public class AudioTagController {

    public enum Error {
        IO_EXCEPTION
    }

    private final AudioTagRecorder recorder;
    private final AudioTagRepository repository;
    private final Executor executor;
    private MediaPlayer mediaPlayer;

    /**
     * The recording in progress; only touched on the executor, so a finishRecording queued after
     * recordAudioTag sees the task the start left.
     */
    private AudioTagTask task;

    public AudioTagController(AudioTagRecorder recorder, AudioTagRepository repository) {
        this.recorder = recorder;
        this.repository = repository;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The callback gets null once recording has started, or the error; the task is kept only on
     * success.
     */
    public void recordAudioTag(ContentResolver contentResolver, List<MediaItem> items, Callback<Error> callback) {
        executor.execute(() -> {
            AudioTagTask newTask = new AudioTagTask(contentResolver, recorder, repository, items);
            Error error = newTask.startRecording();
            if (error == null) {
                task = newTask;
            }
            callback.onComplete(error);
        });
    }

    /**
     * Stops the recording, attaches it to every item and passes the saved tag's path on.
     */
    public void finishRecording(Callback<String> onFinished) {
        executor.execute(() -> {
            if (task == null) {
                return;
            }
            String path = task.stopAndAttach();
            task = null;
            onFinished.onComplete(path);
        });
    }

    /**
     * Playback stops first. The item loses its tag, so it is not offered for overwriting again;
     * the callback, if any, gets the removed entity or null.
     */
    public void deleteAudioTag(ContentResolver contentResolver, MediaItem item, Callback<AudioTagEntity> callback) {
        stopAudioTag();
        executor.execute(() -> {
            AudioTagEntity entity = item.getAudioTagEntity();
            if (entity != null) {
                repository.deleteAudioTag(contentResolver, entity);
            }
            item.setAudioTagEntity(null);
            if (callback != null) {
                callback.onComplete(entity);
            }
        });
    }

    /**
     * In milliseconds; 0 when the audio cannot be read.
     */
    public int getAudioTagDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return readDuration(retriever);
        } catch (RuntimeException e) {
            Timber.e(e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    public int getAudioTagDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return readDuration(retriever);
        } catch (RuntimeException e) {
            Timber.e(e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * From Q on the entity's path is a MediaStore content URI, before Q a file path.
     */
    public void playAudioTag(Context context, AudioTagEntity entity) {
        if (entity == null) {
            return;
        }
        stopAudioTag();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaPlayer.setDataSource(context, Uri.parse(entity.getPath()));
            } else {
                mediaPlayer.setDataSource(entity.getPath());
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Timber.e(e);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopAudioTag() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private static int readDuration(MediaMetadataRetriever retriever) {
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
