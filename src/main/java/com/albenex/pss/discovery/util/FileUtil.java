/*
 * Small file helpers built on java.nio.file. They read a file as trimmed text, write bytes through
 * PlatformUtil, replace a file by way of a temporary sibling and an atomic move, and parse numeric
 * suffixes from names. Every write and atomicWrite overload ends in writeFile(Path, byte[]).
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileUtil {
    private static Log LOG = Log.makeLog();

    /**
     * Read the entire contents of a file minus leading and trailing whitespace.
     * 
     * @param path
     *            path to read from
     * @return string contents of the file or null if it doesn't exist or on read error.
     */
    public static String readFile(Path path) {
        // A missing file gives null without logging; only read failures are logged.
        if (!Files.exists(path))
            return null;
        try {
            return Files.readString(path).trim();
        } catch (IOException ioe) {
            LOG.error(ioe, "Failed to read file %s", path);
            return null;
        }
    }

    public static void writeFile(Path path, String string) throws IOException {
        // This encodes with the platform default charset, whereas atomicWrite always uses UTF-8.
        writeFile(path, string.getBytes());
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        writeFile(file.toPath(), data);
    }

    public static void writeFile(Path path, byte[] data) throws IOException {
        PlatformUtil.writeFile(path, data);
    }

    public static void atomicWrite(File dest, String content) throws IOException {
        atomicWrite(dest.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static void atomicWrite(Path dest, String content) throws IOException {
        atomicWrite(dest, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void atomicWrite(File dest, byte[] content) throws IOException {
        atomicWrite(dest.toPath(), content);
    }

    public static void atomicWrite(Path dest, byte[] content) throws IOException {
        // The temporary file sits beside its destination, so conf becomes conf.tmp. The move then
        // stays within one directory, and readers see either the old or the new content.
        Path tempFile = dest.resolveSibling(dest.getFileName() + ".tmp");
        writeFile(tempFile, content);
        Files.move(tempFile, dest, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    public static String getSuffix(String name, char delimiter) {
        int index = name.lastIndexOf(delimiter);
        // Returns the text after the last delimiter. With a dot, a.b.7 gives 7, a name ending in a
        // dot gives an empty string, and a name with no dot gives null.
        return index == -1 ? null : name.substring(index + 1);
    }

    /**
     * For example, log.3 gives 3, log.x logs the parse error and gives defaultValue, and log gives
     * defaultValue. An Error is thrown only when assertIfAbsent is set and the result is null.
     */
    public static Integer parseSuffixToInt(String name, Integer defaultValue, boolean assertIfAbsent) {
        String extension = getSuffix(name, '.');
        Integer index = 0;
        if (extension != null) {
            try {
                index = Integer.parseInt(extension);
            } catch (Throwable t) {
                LOG.error(t, "Error parsing suffix: %s", extension);
                index = defaultValue;
            }
        } else {
            index = defaultValue;
        }
        if (assertIfAbsent && index == null)
            throw new Error("Can't parse index from filename suffix: " + name);
        return index;
    }

    public static boolean exists(Path path) {
        return Files.exists(path);
    }

    /**
     * Delete given files if they exist. Any exceptions are logged but otherwise ignored.
     * 
     * @param args
     *            paths of the files to delete.
     */
    public static void deleteIfExists(Path... args) {
        for (Path path : args) {
            try {
                // Each path is tried in turn; a failure is logged and the loop moves on to the
                // next path.
                if (Files.deleteIfExists(path))
                    LOG.info("Deleted " + path);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    public static boolean createDir(Path dir) {
        // Returns true for an existing path or a successful creation, and false only when
        // createDirectories throws.
        if (Files.exists(dir))
            return true;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
