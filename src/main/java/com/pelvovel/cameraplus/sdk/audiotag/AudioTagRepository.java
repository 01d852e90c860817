/*
 * Stores voice recordings that belong to photos, both as rows in the Room audio_tag table and as a
 * path inside the photo's EXIF user comment, serialized through ExifMetadata. On API 29 and later
 * the recording goes into a cache temp file, is copied into MediaStore audio and is referenced by
 * its content URI; earlier versions record straight into Documents/VoiceTags and keep the plain
 * file path. A caller takes a target from generatePath, records into it, then calls the matching
 * addAudioTag overload. Tags can be found again through the DAO, or by reading the photo's EXIF
 * back when no row is at hand.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

public class AudioTagRepository {
    private AudioTagDao dao;
    private File voiceTagDir;
    private File cacheDir;

    /**
     * Creates the public VoiceTags folder and the cache dir up front, so generatePath can hand out
     * names in either without further checks; the mkdirs results are not checked.
     */
    public AudioTagRepository(Context context) {
        File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        voiceTagDir = new File(parent, "VoiceTags");
        voiceTagDir.mkdirs();
        dao = AudioTagDatabase.getDatabase(context).audioTagDao();
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Reads the existing user comment first and changes only one path field, so other ExifMetadata
     * values already in the photo are kept; unreadable or absent metadata starts from an empty
     * object. Failures are only logged, so callers continue without an EXIF link.
     */
    private void writeAudioTagToExif(String audioTagPath, String photoPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            String exifStr = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
            ExifMetadata exifMetadata = ExifMetadata.deserialize(exifStr);
            if (exifMetadata == null) {
                exifMetadata = new ExifMetadata();
            }
            // Q and later read the tag from the content path, earlier versions from the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exifMetadata.setAudioTagContentPath(audioTagPath);
            } else {
                exifMetadata.setAudioTagPath(audioTagPath);
            }
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, exifMetadata.serialize());
            exifInterface.saveAttributes();
        } catch (IOException | SecurityException e) {
            Timber.e(e);
        }
    }

    /**
     * Copies the recorded file into MediaStore audio and stores the resulting content URI as the
     * tag path. Returns null when the insert yields no URI or the copy fails.
     */
    public AudioTagEntity addAudioTag(ContentResolver resolver, File path, String photoContentPath) {
        // Only the display name and MIME type are set; MediaStore chooses where the audio file is
        // placed.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, path.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            return null;
        }
        try (OutputStream os = resolver.openOutputStream(uri);
             FileInputStream inputStream = new FileInputStream(path)) {
            if (os != null) {
                // Copies in 8 KiB chunks until read returns -1.
                byte[] buffer = new byte[8 * 1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    os.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Timber.e(e);
            // Removes the MediaStore entry just inserted, so a failed copy leaves no empty audio
            // item behind.
            resolver.delete(uri, null, null);
            return null;
        }
        AudioTagEntity tag = new AudioTagEntity();
        tag.setPath(uri.toString());
        tag.setPhotoPath(photoContentPath);
        // dao.insert returns the generated row id, which is written back so later deletes match
        // this row.
        tag.setId(dao.insert(tag));
        // Runs after the database insert, and its errors are swallowed, so the row exists even if
        // the photo's EXIF could not be written.
        writeAudioTagToExif(tag.getPath(), photoContentPath);
        return tag;
    }

    /**
     * Inserts the caller's entity as given, with no file copy and no EXIF update.
     */
    public AudioTagEntity addAudioTag(AudioTagEntity voice) {
        long id = dao.insert(voice);
        voice.setId(id);
        return voice;
    }

    /**
     * The file is referenced where it lies, by its path string, with nothing copied.
     */
    public AudioTagEntity addAudioTag(File path, String photoPath) {
        AudioTagEntity voice = new AudioTagEntity();
        voice.setPath(path.getPath());
        voice.setPhotoPath(photoPath);
        long id = dao.insert(voice);
        voice.setId(id);
        writeAudioTagToExif(path.getPath(), photoPath);
        return voice;
    }

    public void deleteAudioTag(ContentResolver resolver, AudioTagEntity voice) {
        // Looks up every row sharing this audio path; the audio itself is removed only when
        // exactly one row refers to it, so a recording linked to several photos is kept, while
        // this row is deleted in every case.
        AudioTagEntity[] dbVoice = dao.getAudioTags(voice.getPath());
        if (dbVoice != null && dbVoice.length == 1) {
            if (Build.VERSION.SDK_INT >= 29) {
                resolver.delete(Uri.parse(voice.getPath()), null, null);
            } else {
                new File(voice.getPath()).delete();
            }
        }
        dao.delete(voice);
    }

    public String generatePath() {
        String path = null;
        File f;
        // Below API 29 a random six-character name such as voice_tag_xxxxxx.aac is drawn again
        // until no file of that name exists; the file itself is created later by the recorder.
        if (Build.VERSION.SDK_INT < 29) {
            do {
                String fileName = String.format(Locale.US, "voice_tag_%s.aac", StringUtils.createRandomString(6));
                f = new File(voiceTagDir, fileName);
            } while (f.exists());
            path = f.getAbsolutePath();
        } else {
            try {
                // createTempFile makes the file at once and picks a unique name; if that fails,
                // the method returns null.
                f = File.createTempFile("audiotag", "aac", cacheDir);
                path = f.getAbsolutePath();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        return path;
    }

    public AudioTagEntity getAudioTag(String path) {
        return dao.getAudioTag(path);
    }

    public String getAudioTagFilePath(ContentResolver resolver, AudioTagEntity audioTag) {
        // A plain file path parses to a Uri with a null scheme, so the equalsIgnoreCase check is
        // false and the stored path is returned unchanged.
        Uri uri = Uri.parse(audioTag.getPath());

        String result = null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The DATA column holds the filesystem path behind the content URI; a missing
                    // row or column leaves the result null.
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            }
        } else {
            result = audioTag.getPath();
        }
        return result;
    }

    /**
     * Reads EXIF through the resolver and checks that the content URI stored there still resolves
     * to at least one MediaStore row. The returned entity is built here, not loaded from the
     * database, so its id stays 0; null covers missing metadata, a vanished audio item and any
     * read error.
     */
    public AudioTagEntity getAudioTagFromExif(ContentResolver resolver, Uri exifUri, String photoContentPath) {
        try (InputStream is = resolver.openInputStream(exifUri)) {
            if (is != null) {
                ExifInterface exif = new ExifInterface(is);
                String exifStr = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                ExifMetadata metadata = ExifMetadata.deserialize(exifStr);
                if (metadata != null && metadata.getAudioTagContentPath() != null) {
                    try (Cursor audioCursor = resolver.query(Uri.parse(metadata.getAudioTagContentPath()),
                                                             null, null, null, null)) {
                        if (audioCursor != null) {
                            AudioTagEntity audioTag = null;
                            if (audioCursor.getCount() > 0) {
                                audioTag = new AudioTagEntity();
                                audioTag.setPath(metadata.getAudioTagContentPath());
                                audioTag.setPhotoPath(photoContentPath);
                            }
                            return audioTag;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Older-storage counterpart: uses the file-path field from EXIF and accepts it only if that
     * file still exists; the returned entity also has id 0.
     */
    public AudioTagEntity getAudioTagFromExifLegacy(String photoPath) {
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            String exifStr = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
            ExifMetadata metadata = ExifMetadata.deserialize(exifStr);
            if (metadata != null && metadata.getAudioTagPath() != null) {
                File audioTagFile = new File(metadata.getAudioTagPath());
                if (audioTagFile.exists()) {
                    AudioTagEntity audioTag = new AudioTagEntity();
                    audioTag.setPath(metadata.getAudioTagPath());
                    audioTag.setPhotoPath(photoPath);
                    return audioTag;
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return null;
    }
}
