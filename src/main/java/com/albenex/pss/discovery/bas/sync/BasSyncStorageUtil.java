/*
 * Decides where synced files live: Jar goes under the code path's "current" directory, and
 * everything else goes under the data path's. It moves or re-encrypts downloaded files into place,
 * reports file sizes and deletes stored data. Both save methods are synchronized on the instance,
 * so their delete-then-write steps cannot interleave. Every method here that touches files catches
 * and logs its errors instead of throwing them.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class BasSyncStorageUtil {
    private static final Log LOG = Log.makeLog();

    /**
     * Name of the hash cache file that Hashes reads and writes, and that deleteAll removes from
     * the data storage directory.
     */
    public static final String HASH_FILE = "hashes.json";
    private static final String CURRENT = "current";

    /**
     * Deletes the old target and creates its parent directory before the move, so the move also
     * works the first time, when no "current" directory exists yet.
     */
    synchronized void saveFile(Path currentFile, Path newFile) {
        try {
            Files.deleteIfExists(currentFile);
            Files.createDirectories(currentFile.getParent());
            LOG.info("Saving file; source %s, target %s", newFile.toString(), currentFile.toString());
            Files.move(newFile, currentFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOG.error(e, "Error while saving file to %s", currentFile.toString());
        }
    }

    /**
     * Copies newFile into currentFile through the driver's read and write streams in 8192-byte
     * chunks. The read spans 0 to Files.size(newFile). The source file is left in place.
     */
    synchronized void saveFileEncrypted(FileStoreDriver driver, Path currentFile, Path newFile) {
        try {
            Files.deleteIfExists(currentFile);
            Files.createDirectories(currentFile.getParent());

            try (InputStream inputStream = driver.read(newFile, 0, Files.size(newFile), false);
                 OutputStream outputStream = driver.writeOpen(currentFile, false)) {
                copyInputStreamToOutputStream(inputStream, outputStream, 8192);
            }

        } catch (Throwable e) {
            LOG.error(e, "Error while saving file to %s", currentFile.toString());
        }

    }

    /**
     * Copies until read returns -1. The streams are not closed here; the caller owns them.
     */
    static void copyInputStreamToOutputStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];

        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Logs only when a file was actually removed. A failure is logged as a warning and not
     * rethrown.
     */
    void cleanupFile(Path path) {
        try {
            if (Files.deleteIfExists(path))
                LOG.info("Removed %s", path);
        } catch (Throwable e) {
            LOG.warn("There was a problem cleaning up temp file %s : %s", path.toString(), e.getMessage());
        }
    }

    /**
     * The raw size goes through type.adjustedSize. Any failure, such as a missing file, returns
     * -1, and HashValidator compares that against the expected size.
     */
    public long getFileSize(DataType type) {
        Path path = getPath(type);
        try {
            return type.adjustedSize(Files.size(path));
        } catch (Throwable e) {
            return -1;
        }
    }

    public Path getPath(DataType type) {
        return PlatformUtil.getPath(getStorageDir(type).toString(), type.filename);
    }

    /**
     * A null type falls to the data directory, which is where the hash file is kept.
     */
    public Path getStorageDir(DataType type) {
        if (type == DataType.Jar)
            return BasOsUtil.getCodePath().resolve(CURRENT);
        else
            return BasOsUtil.getDataPath().resolve(CURRENT);
    }

    public void deleteConfigData() {
        final Path userPath = getPath(DataType.User);
        final Path profilePath = getPath(DataType.Profile);
        // The delete runs only when at least one of the two files exists, so the log line appears
        // only when there was data to remove.
        if (FileUtil.exists(userPath) || FileUtil.exists(profilePath)) {
            LOG.info("Deleting RTA user/profile data");
            FileUtil.deleteIfExists(userPath, profilePath);
        }
    }

    /**
     * Removes user and profile data, then the hash file, then the event logger logs, and finally
     * the Jar file.
     */
    public void deleteAll() {
        deleteConfigData();
        FileUtil.deleteIfExists(PlatformUtil.getPath(getStorageDir(null).toString(), HASH_FILE));
        deleteEventLoggerLogs();
        FileUtil.deleteIfExists(getPath(DataType.Jar));
    }

    void deleteEventLoggerLogs() {
        try {
            // The class is looked up by name through the system class loader, and its static
            // no-argument deleteLogs is invoked by reflection. A missing class or method lands in
            // the catch below.
            final Class<?> eventLoggerClass = ClassLoader.getSystemClassLoader().loadClass("com.albenex.pss.javaagent.EventLogger");
            final Method deleteLogs = eventLoggerClass.getMethod("deleteLogs");
            deleteLogs.invoke(null);
        } catch (final Throwable e) {
            LOG.error(e, "Error while trying to delete event logger logs");
        }
    }
}
