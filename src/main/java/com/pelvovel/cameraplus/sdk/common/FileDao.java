package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

/**
 * Data access object for file operations.
 */
public class FileDao {

  private String folderPath;

  /**
   * Creates a FileDao.
   * @param context Context
   * @param directory String
   */
  public FileDao(Context context, String directory) {
    // directory is appended with no separator, so it must start with "/". For example, "/fonts"
    // gives <filesDir>/cameraplus/fonts.
    folderPath = context.getFilesDir().getPath() + "/cameraplus" + directory;
    File folder = new File(folderPath);
    if (!folder.exists()) {
      folder.mkdirs();
    }
  }

  /**
   * Gets a file.
   *
   * @param fileName String
   * @return File
   */
  public File getFile(String fileName) {
    // Returns null when the file is absent, never a File for a missing path.
    File file = new File(folderPath, fileName);
    if (file.exists()) {
      return file;
    } else {
      return null;
    }
  }

  public String getFolderPath() {
    return folderPath;
  }

  /**
   * Returns every entry in the folder, or an empty list when the folder is missing. Arrays.asList
   * gives a fixed-size list, so callers cannot add or remove entries.
   */
  public List<File> getFontFileList() {
    File folder = new File(folderPath);
    if (folder.exists()) {
      File[] fileArray = folder.listFiles();
      Objects.requireNonNull(fileArray);
      return Arrays.asList(fileArray);
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Saves a bitmap to a file.
   *
   * @param bitmap Bitmap to save
   * @param format Bitmap.CompressFormat to use
   * @param quality 100 is maximum quality
   * @param fileName Name of file to write to
   * @return File
   */
  public File saveFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String fileName) {
    // A null bitmap writes nothing and returns null.
    if (bitmap == null) {
      return null;
    }

    File file = new File(folderPath, fileName);
    // Data goes to a "-temp" sibling and is then renamed, so the real name never points at a
    // partly written file. A failed write or rename returns null.
    File tempFile = new File(folderPath, fileName + "-temp");
    tempFile.getParentFile().mkdirs();
    boolean success = false;

    try (FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
      bitmap.compress(format, quality, outputStream);

      if (tempFile.exists() && tempFile.renameTo(file)) {
        success = true;
      }
    } catch (IOException e) {
      Timber.e(e);
    }

    if (success) {
      return file;
    } else {
      return null;
    }
  }

  /**
   * Saves bytes to a file.
   *
   * @param bytes byte[] to save
   * @param fileName Name of file to write to
   * @return File
   */
  public File saveFile(byte[] bytes, String fileName) {
    File file = new File(folderPath, fileName);
    // Same temp-then-rename scheme as the bitmap version. Returns null if either step fails.
    File tempFile = new File(folderPath, fileName + "-temp");
    tempFile.getParentFile().mkdirs();
    boolean success = false;

    try (FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
      outputStream.write(bytes);

      if (tempFile.exists() && tempFile.renameTo(file)) {
        success = true;
      }
    } catch (IOException e) {
      Timber.e(e);
    }

    if (success) {
      return file;
    } else {
      return null;
    }
  }
}
