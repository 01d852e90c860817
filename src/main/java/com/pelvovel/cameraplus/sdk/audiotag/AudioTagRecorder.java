package com.pelvovel.cameraplus.sdk.audiotag;

import android.media.MediaRecorder;

import java.io.IOException;

public class AudioTagRecorder {
    private MediaRecorder recorder;

    /**
     * Does nothing while a recording is active or when path is null. If configuring, prepare or
     * start throws, the recorder is released and cleared before rethrowing, so a later call can
     * start again.
     */
    public void startRecording(String path) throws IOException {
        if (this.recorder != null || path == null) {
            return;
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        this.recorder = mediaRecorder;
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Records at 44.1 kHz, AAC at 128 kbps, in ADTS framing. The repository publishes these
            // files as audio/aac.
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setAudioEncodingBitRate(128000);
            this.recorder.setOutputFile(path);
            this.recorder.prepare();
            this.recorder.start();
        } catch (IOException | RuntimeException e) {
            this.recorder.release();
            this.recorder = null;
            throw e;
        }
    }

    /**
     * Does nothing when idle. Clearing the field allows startRecording to run again.
     */
    public void stopRecording() {
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } finally {
                this.recorder.release();
                this.recorder = null;
            }
        }
    }
}
