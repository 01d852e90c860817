/*
 * Records SDK log lines to one text file per day and uploads older days' files to cloud storage.
 * log formats a tab-separated entry and queues it, and at most one flush task waits on a
 * single-thread executor shared by all instances. Each flush may first upload the other days'
 * files, at most once an hour across the process, and then appends the queued lines to today's
 * file, writing a device header when the file is new. getCurrentLogs copies today's file plus an
 * optional check-in as JSON into a temp file on the same executor. When the log directory cannot
 * be created, logging stays disabled and entries are dropped.
 */
package com.pelvovel.cameraplus.sdk.log;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SdkLogger {
    /**
     * Static, so the hourly upload limit holds across all instances; starting at 0 lets the first
     * flush in a process upload.
     */
    private static volatile long lastUploadTime = 0;
    /**
     * Static and single-threaded, so flushes and log copies from every instance never overlap and
     * run in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private RestClient restClient;
    private boolean enabled;
    private String logDirectory;
    private ConcurrentLinkedQueue<String> pendingLines;
    /**
     * True from the moment a flush is queued until it has drained the queue, so at most one flush
     * task is waiting.
     */
    private AtomicBoolean flushScheduled;
    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat dateFormat;
    private AppInfo appInfo;
    private UserRepository userRepository;
    private AwsUrlGenerator urlGenerator;

    /**
     * Reused by every getCurrentLogs call; each copy overwrites it.
     */
    private File tempLogFile;

    public SdkLogger(Context context,
                     RestClient restClient,
                     AppInfo appInfo,
                     UserRepository userRepository,
                     AwsUrlGenerator urlGenerator) {
        this.restClient = restClient;
        this.appInfo = appInfo;
        this.userRepository = userRepository;
        this.urlGenerator = urlGenerator;

        // Initialize temp directory for temp logs
        logDirectory = context.getFilesDir().getPath() + "/cameraplus/logs";
        File tempDir = new File(context.getFilesDir(), "temp");
        // Created even when logging ends up disabled.
        if (!tempDir.exists()) tempDir.mkdirs();
        tempLogFile = new File(tempDir, "log.txt");

        // Initialize log directory
        File logDir = new File(logDirectory);

        // Create log directory if it doesn't exist
        enabled = logDir.exists() || logDir.mkdirs();

        // Only set up logging state if logs can be written to disk
        if (enabled) {
            // These stay null when disabled, so every path that uses them checks enabled first.
            pendingLines = new ConcurrentLinkedQueue<>();
            flushScheduled = new AtomicBoolean(false);
            timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    }

    private void enqueueLine(String line) {
        pendingLines.add(line);
        // getAndSet lets only the caller that flips the flag from false schedule a flush; other
        // callers just add to the queue that the pending flush will drain.
        if (!flushScheduled.getAndSet(true))
            scheduleFlush();
    }

    private void uploadLogFile(File file) {
        ArrayMap<String, String> headers = new ArrayMap<>();

        if (!file.getPath().endsWith(".gz")) {
            Timber.d("Uploading log: %s", file.getPath());

            String presignedUrl = urlGenerator.generateUploadPresignedUrl(String.format(Locale.US,
                    "logs/mobile/%s/%d/%s", appInfo.getPackageName(),
                    userRepository.getUser().getDeviceId(), file.getName()), "text/plain");

            restClient.uploadFile(presignedUrl,
                    file, headers, "text/plain", result -> {
                        if (result.getStatus() == Resource.Status.SUCCESS) {
                            // The file is deleted only after a successful upload; after an error
                            // it stays and is tried again on a later hourly pass.
                            if (!file.delete())
                                Timber.e("Log file could not be deleted: %s", file.getPath());
                        } else if (result.getStatus() == Resource.Status.ERROR) {
                            Timber.e("Log file could not be uploaded with code %s: %s",
                                    result.getCode(), file.getPath());
                            if (result.getData() != null)
                                Timber.e("with data: %s", new String(result.getData()));
                        }
                    });
        } else {
            // Files ending in .gz are deleted without being uploaded.
            Timber.d(".gz no longer supported. Deleting log: %s", file.getPath());
            if (!file.delete())
                Timber.e("Log file could not be deleted: %s", file.getPath());
        }
    }

    private void flushPendingLines() {
        File logFile = buildTodayLogFile();
        boolean writeHeader = false;

        // Runs on the executor thread before today's lines are written, and skips today's file
        // itself.
        uploadOldLogs(logFile);

        if (!logFile.exists()) {
            // The header is written only when this flush creates the file, which makes it the
            // first flush of that day.
            writeHeader = true;
        }

        // Append mode keeps lines from earlier flushes of the same day.
        try (FileOutputStream outputStream = new FileOutputStream(logFile, true);
             OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
             BufferedWriter writer = new BufferedWriter(streamWriter)) {
            if (writeHeader) {
                User user = userRepository.getUser();
                String sessionId = user.getSessionId() == null ? "" : user.getSessionId();
                String header = String.format(Locale.US, "Manufacturer: %s\nModel: %s\nBrand: %s\n" +
                                "Product: %s\nOS Ver: %s\nMax Heap Size: %s\nApp Name: %s (Version: %s)\nDevice ID: %d\n" +
                                "Current Session: %s", appInfo.getDeviceManufacturer(), appInfo.getDeviceModel(),
                        Build.BRAND, Build.PRODUCT, Build.VERSION.RELEASE,
                        Runtime.getRuntime().maxMemory(), appInfo.getAppName(), appInfo.getAppVersion(),
                        user.getDeviceId(), sessionId);
                writer.write(header);
                writer.newLine();
            }
            // Drains until empty, including lines queued while writing; the null check covers a
            // poll that finds nothing.
            while (!pendingLines.isEmpty()) {
                String line = pendingLines.poll();
                if (line != null) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the flag and then rechecking the queue covers a line queued after the drain
        // loop ended but before the flag was cleared: its enqueueLine saw true and did not
        // schedule, so this schedules for it.
        flushScheduled.set(false);
        if (!pendingLines.isEmpty() && !flushScheduled.getAndSet(true))
            scheduleFlush();
    }

    private void copyLogWithCheckin(File logFile, Checkin checkin, Callback<File> listener) {
        try (InputStream inputStream = new FileInputStream(logFile);
             OutputStream outputStream = new FileOutputStream(tempLogFile)) {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            if (checkin != null) {
                String checkinJson = JsonUtil.toJson(checkin);
                // The check-in JSON follows the last log byte directly, with no separator.
                outputStream.write(checkinJson.getBytes());
            }

            outputStream.flush();
            // The callback runs on the executor thread and receives null when the copy fails.
            listener.onComplete(tempLogFile);
        } catch (IOException e) {
            Timber.e(e);
            listener.onComplete(null);
        }
    }

    private void uploadOldLogs(File todayLogFile) {
        long now = System.currentTimeMillis();

        // 3600000 ms is one hour.
        if ((now - lastUploadTime) >= 3600000) { // 1 hour
            Timber.d("Last upload %d", lastUploadTime);
            // Set before any upload starts, so a failed pass also waits a full hour before the
            // next try.
            lastUploadTime = now;

            File logDir = new File(logDirectory);

            if (logDir.exists()) {
                for (File file : logDir.listFiles()) {
                    try {
                        // Don't upload the log for the current day
                        if (!file.getCanonicalPath().equals(todayLogFile.getCanonicalPath())) {
                            uploadLogFile(file);
                        }
                    } catch (IOException e) {
                        Timber.e(e);
                    }
                }
            }
        }
    }

    private void scheduleFlush() {
        executor.execute(this::flushPendingLines);
    }

    public void getCurrentLogs(Callback<File> callback, Checkin checkin) {
        if (tempLogFile != null) {
            File logFile = enabled ? buildTodayLogFile() : null;

            // The callback gets null when logging is disabled or nothing has been written today;
            // the temp directory is checked and created if needed.
            if (logFile != null && logFile.exists() && (tempLogFile.exists()
                    || tempLogFile.getParentFile().exists()
                    || tempLogFile.getParentFile().mkdirs())) {
                // Queued behind any flush already waiting, so lines whose flush was scheduled
                // earlier appear in the copy.
                executor.execute(() -> copyLogWithCheckin(logFile, checkin, callback));
            } else {
                callback.onComplete(null);
            }
        }
    }

    private File buildTodayLogFile() {
        Date now = new Date();
        // The name is <logDirectory>/<yyyy-MM-dd>-log.txt in the default time zone, so a new file
        // starts at local midnight.
        String logFileName = String.format("%s/%s-%s", logDirectory, formatDate(dateFormat, now), "log.txt");
        return new File(logFileName);
    }

    private static String formatDate(SimpleDateFormat format, Date date) {
        // SimpleDateFormat is not thread-safe and log can be called from any thread, so each
        // shared format is locked while in use.
        synchronized (format) {
            return format.format(date);
        }
    }

    public void log(int level, String tag, @NonNull String message) {
        if (enabled) {
            String levelString;

            // Each level maps to one letter; any level not listed here becomes D, the same as
            // DEBUG.
            switch (level) {
                case Log.VERBOSE:
                    levelString = "V";
                    break;
                case Log.DEBUG:
                default:
                    levelString = "D";
                    break;
                case Log.INFO:
                    levelString = "I";
                    break;
                case Log.WARN:
                    levelString = "W";
                    break;
                case Log.ERROR:
                    levelString = "E";
                    break;
                case Log.ASSERT:
                    levelString = "A";
                    break;
            }

            // Fields are tab-separated: timestamp to the millisecond, level letter, thread id, tag
            // and message.
            String entry = String.format(Locale.US, "%s\t%s\t%d\t%s\t%s",
                    formatDate(timestampFormat, new Date()),
                    levelString,
                    Thread.currentThread().getId(),
                    tag,
                    message);

            enqueueLine(entry);
        }
    }
}
