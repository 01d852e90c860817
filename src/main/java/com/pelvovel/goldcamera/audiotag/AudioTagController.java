/*
 * Records, looks up, deletes and plays audio tags tied to gallery photos, and merges a tag with a
 * photo into a video. Recording, lookup and deletion are queued on one single-thread executor. The
 * recording flag, outputPath and photos are touched only by those queued tasks, and the callbacks
 * of queued tasks run on that worker thread. Starting sets outputPath and photos. Finishing stops
 * the recorder, registers the one output file against every photo in the batch, then clears both
 * fields. Playback keeps its MediaPlayer in a field on the caller's thread, while video conversion
 * runs on the encoder's handler and reports progress through a listener.
 */
package com.pelvovel.goldcamera.audiotag;

import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.goldcamera.encoder.VideoEncoder;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils.GalleryPhoto;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class AudioTagController {
	
	/**
	 * Results handed to the recording-start callback; that callback receives null when recording
	 * started.
	 */
	public static enum Error {
		ALREADY_RECORDING,
		IO_EXCEPTION,
		NOT_RECORDING;
	}
	
	public static interface ErrorListener {
		public void onError(Error error, String message);
	}
	
	/**
	 * True only between a successful recorder start and the next finishRecordingNow.
	 */
	private boolean recording;
	private AudioTagRecorder recorder;
	private AudioTagRepository repository;
	private MediaPlayer mediaPlayer;
	private VideoEncoder videoEncoder;
	/**
	 * Set together with photos when recording starts, and cleared together with it when recording
	 * finishes or fails to start.
	 */
	private String outputPath;
	private java.util.concurrent.Executor executor;
	private List<GalleryPhoto> photos;
	
	public AudioTagController(AudioTagRecorder recorder, AudioTagRepository repository, VideoEncoder videoEncoder) {
		this.recorder = recorder;
		this.repository = repository;
		this.videoEncoder = videoEncoder;
		// A single worker runs tasks in submission order, so a queued finish or delete always runs
		// after earlier queued starts and lookups.
		executor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * The callback receives the entity that was deleted, or null when the photo had no tag.
	 */
	private void removeAudioTagNow(GalleryPhoto photo, Callback<AudioTagEntity> callback) {
		AudioTagEntity tag = repository.getAudioTag(photo.getRealPath());
		if (tag != null) {
			repository.deleteAudioTag(null, tag);
		}
		
		if (callback != null) {
			callback.onComplete(tag);
		}
	}
	
	private void finishRecordingNow(Callback<File> callback) {
		File tag = null;
		
		// When nothing is recording, tag stays null but both fields are still cleared, so the
		// callback gets null.
		if (recording) {
			recorder.stopRecording();
			recording = false;
			
			if (outputPath != null && photos != null) {
				tag = new File(outputPath);
				
				// Every photo in the batch is registered with the same file path, so a multi-photo
				// recording shares one audio file.
				for (GalleryPhoto photo : photos) {
					repository.addAudioTag(new File(outputPath), photo.getRealPath());
				}
			}
		}
		
		outputPath = null;
		photos = null;
		
		if (callback != null) {
			callback.onComplete(tag);
		}
	}
	
	private void fetchAudioTag(GalleryPhoto photo, Callback<File> callback) {
		File file = getAudioTag(photo);
		
		if (callback != null) {
			callback.onComplete(file);
		}
	}
	
	private void startRecordingNow(Callback<Error> callback, List<GalleryPhoto> photos) {
		if (!recording) {
			String path = repository.generatePath();
			
			// A null path from the repository reports IO_EXCEPTION without touching the recorder.
			if (path != null) {
				try {
					outputPath = path;
					this.photos = photos;
					recorder.startRecording(path);
					recording = true;
					if (callback != null)
						callback.onComplete(null);
				} catch (IOException | RuntimeException ex) {
					Timber.e(ex);
					recorder.stopRecording();
					outputPath = null;
					this.photos = null;
					if (callback != null)
						callback.onComplete(Error.IO_EXCEPTION);
				}
			} else if (callback != null) {
				callback.onComplete(Error.IO_EXCEPTION);
			}
		} else if (callback != null) {
			callback.onComplete(Error.ALREADY_RECORDING);
		}
	}
	
	/**
	 * Runs on the encoder's handler thread, so the listener is called there. Progress runs from 0
	 * to 0.5 during the image pass and from 0.5 toward 1 during the audio pass. It ends with 1.0
	 * on success or -1.0 on failure.
	 */
	public void convertToVideo(final File outputFile, final File audioTag, final File image, final Listener<Float> listener) {
		videoEncoder.getHandler().post(() -> {
			final float duration = 1f;
			final float increment = 0.01f;
			boolean success = true;
			float percentage = 0f;
			long startTime;
			//Progress is split between the image pass and the audio pass
			final int FILE_READ = 2;
			
			listener.onUpdate(percentage);
			
			FFmpegFrameGrabber imageGrabber = null;
			FFmpegFrameGrabber audioGrabber = null;
			FFmpegFrameRecorder videoRecorder = null;
			try {
				Timber.d("Merging audio tag with photo");
				imageGrabber = new FFmpegFrameGrabber(image);
				audioGrabber = new FFmpegFrameGrabber(audioTag);
				imageGrabber.start();
				audioGrabber.start();
				
				videoRecorder = new FFmpegFrameRecorder(outputFile, imageGrabber.getImageWidth(), imageGrabber.getImageHeight(), audioGrabber.getAudioChannels());
				videoRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
				videoRecorder.setFrameRate(1.0);
				videoRecorder.setSampleRate(audioGrabber.getSampleRate());
				videoRecorder.setVideoQuality(1.0);
				startTime = System.currentTimeMillis();
				videoRecorder.start();
				Frame frame = imageGrabber.grabFrame(); //Grab image frame once only
				
				float totalTime = audioGrabber.getLengthInTime();
				
				// getLengthInTime is in microseconds, so this gives one frame per second of audio
				// plus one. For example, a 4.5 s tag gives (int) 4.5 + 1 = 5 frames, and the image
				// pass then reports 0.1, 0.2, 0.3, 0.4 and 0.5.
				int framesCount = (int) (totalTime / (1000.0f * 1000.0f) * duration) + 1;
				

				for (int f = 0; f < framesCount; ++f) {
					videoRecorder.record(frame);
					float currentPercentage = ((float) (f + 1) / framesCount) / FILE_READ;

					// Progress is reported only when it has grown by at least increment (1%),
					// which limits listener calls.
					if (currentPercentage >= percentage + increment) {
						percentage = currentPercentage;
						listener.onUpdate(percentage);
					}
				}

				Frame audioFrame;

				while ((audioFrame = audioGrabber.grabFrame()) != null) {
					//Set the timestamp
					videoRecorder.setTimestamp(audioFrame.timestamp);
					videoRecorder.record(audioFrame);
					
					// With a timestamp at half the total length, this gives 0.25 / 2 + 0.5 = 0.75.
					float currentPercentage = (float) audioFrame.timestamp / totalTime;
					currentPercentage = (currentPercentage / FILE_READ) + (1.0f / FILE_READ);

					// Values of 1.0 or more are held back, so 1.0 is reported only after the merge
					// and cleanup at the end succeed.
					if (currentPercentage >= percentage + increment && currentPercentage < 1.0f) {
						percentage = currentPercentage;
						listener.onUpdate(percentage);
					}
				}

				videoRecorder.stop();
				audioGrabber.stop();
				imageGrabber.stop();
				Timber.d("Merging done in %d ms", (System.currentTimeMillis() - startTime));
			} catch (FrameGrabber.Exception | FrameRecorder.Exception exception) {
				Timber.e(exception);
				success = false;
			} finally {
				// Each release has its own try, so a failure in one still lets the others release.
				try {
					if (videoRecorder != null) videoRecorder.release();
				} catch (FrameRecorder.Exception e) {
					Timber.e(e);
				}
				try {
					if (audioGrabber != null) audioGrabber.release();
				} catch (FrameGrabber.Exception e) {
					Timber.e(e);
				}
				try {
					if (imageGrabber != null) imageGrabber.release();
				} catch (FrameGrabber.Exception e) {
					Timber.e(e);
				}
			}
			
			listener.onUpdate(success ? 1.0f : -1.0f);
		});
	}
	
	public void deleteAudioTag(GalleryPhoto photo, Callback<AudioTagEntity> callback) {
		// Playback is stopped at once on the caller's thread, before the removal is queued.
		stopAudioTag();
		executor.execute(() -> { removeAudioTagNow(photo, callback); });
	}
	
	public void finishRecording(Callback<File> callback) {
		executor.execute(() -> {
			finishRecordingNow(callback);
		});
	}
	
	/**
	 * Queries the repository on the calling thread; returns null when the photo has no tag.
	 */
	public File getAudioTag(GalleryPhoto photo) {
		AudioTagEntity tag = repository.getAudioTag(photo.getRealPath());
		return tag != null ? new File(tag.getPath()) : null;
	}
	
	public void getAudioTag(GalleryPhoto photo, Callback<File> callback) {
		// A null photo completes immediately on the caller's thread, with null.
		if (photo != null) {
			executor.execute(() -> {
				fetchAudioTag(photo, callback);
			});
		} else if (callback != null) {
			callback.onComplete(null);
		}
	}
	
	/**
	 * Returns the duration in milliseconds from the file's metadata, or 0 when the value is
	 * missing or is not an integer.
	 */
	public int getAudioTagDuration(File audio) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(audio.getAbsolutePath());
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			
			if (value != null) {
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
			
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Timber.e(e);
			}
		}
	}
	
	public void playAudioTag(File audio) {
		// A missing file leaves any current player untouched.
		if (audio == null || !audio.exists()) {
			return;
		}
		
		// Any earlier player is stopped and released before it is replaced.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build());
		
		try {
			mediaPlayer.setDataSource(audio.getAbsolutePath());
			// prepare() blocks until the file is ready. On IOException the player is released and
			// the field nulled, so stopAudioTag skips it.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException ex) {
			Timber.e(ex);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void recordAudioTag(GalleryPhoto photo, Callback<Error> callback) {
		recordAudioTag(Collections.singletonList(photo), callback);
	}
	
	public void recordAudioTag(List<GalleryPhoto> photos, Callback<Error> callback) {
		executor.execute(() -> {startRecordingNow(callback, photos);});
	}
	
	/**
	 * Does nothing when no player exists.
	 */
	public void stopAudioTag() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
