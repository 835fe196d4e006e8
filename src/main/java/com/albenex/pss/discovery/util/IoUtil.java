package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class IoUtil
{
    public interface Printable
    {
        public void print(PrintWriter pw);
    }

    private static final Log LOG = Log.makeLog();

    private final static int DEFAULT_FILE_DELETE_ATTEMPTS = 5;

    /**
     * Reads until end of stream. Neither stream is flushed or closed.
     */
    public static void copyInputStreamToOutputStream(final InputStream is, final OutputStream os, final int bufferSize) throws IOException
    {
        byte[] buf = new byte[bufferSize];
        int len;
        while ((len = is.read(buf)) != -1) os.write(buf, 0, len);
    }

    /**
     * Method that will close streams, providing return status; unlike other [java.io] methods, will NOT throw exceptions (but will log problems, returning false to indicate failure).
     *
     * @return True if all streams were closed properly, false otherwise.
     */
    public static boolean close(Closeable... closeables)
    {
        // A failed close does not stop the rest from being closed. Null entries are skipped, and
        // only IOException is caught.
        boolean allClosedOk = true;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                }
                catch (IOException e) {
                    LOG.error(e, "Error closing stream: %s", closeable);
                    allClosedOk = false;
                }
            }
        }
        return allClosedOk;
    }

    /**
     * Copies bytes from one stream to another until end of stream, or until the progress indicator reports paused.
     *
     * @param is
     *               Stream to read from
     * @param os
     *               Stream to write to
     * @param bufferSize
     *               Size of buffer to use.
     * @param progress
     *               An optional progress indicator, which, if provided, will be provided with updates.
     */
    public static void copyInputStreamToOutputStream(InputStream is, final OutputStream os, final int bufferSize, Progress progress) throws IOException
    {
        byte[] buf = new byte[bufferSize];

        int len;
        // Pause is checked before each read. A pause ends the copy normally, so the caller cannot
        // tell it apart from end of stream.
        while ((progress == null || !progress.isPaused()) && (len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
            // Progress is counted only after the bytes have been written.
            if (progress != null) progress.incrementDone(len);
        }
    }

    public static byte[] readBytes(int nBytes, InputStream is) throws IOException
    {
        return readBytes(nBytes, is, true);
    }

    public static byte[] readBytes(int nBytes, InputStream is, boolean mustRead) throws IOException
    {
        return readBytes(nBytes, is, 0, mustRead);
    }

    /**
     * @param mustRead
     *            if true and there are not enough bytes then throw
     * @return null if not enough bytes present in stream
     */
    public static byte[] readBytes(final int nBytes, InputStream is, int skip, boolean mustRead) throws IOException
    {
        // Skipped bytes are consumed and lost. If the stream ends during the skip, the first read
        // below reports it.
        skip(skip, is);
        final byte[] bytes = new byte[nBytes];
        int index = 0;
        // read may return fewer bytes than asked, so the loop continues until nBytes are in. With
        // nBytes of 0, nothing is read.
        while (index < nBytes) {
            final int nRead = is.read(bytes, index, nBytes - index);
            if (nRead == -1) {
                if (mustRead) throw new IOException("Unexpected EOF after " + index + " bytes (expected at least " + nBytes + ")");
                // Any bytes already read are discarded.
                return null;
            }
            index += nRead;
        }

        return bytes;
    }

    public static void skip(final int skip, final InputStream is) throws IOException
    {
        int index = 0;
        while (index < skip) {
            // skip may advance by less than asked. A result of 0 does not mean end of stream, so a
            // single-byte read decides.
            long nRead = is.skip(skip - index);
            if (nRead == 0) {
                if (is.read() == -1) return; // end of stream: the read that follows reports it
                nRead = 1;
            }
            index += nRead;
        }
    }

    public static byte[] readInputStream(InputStream is, int initialBufferSize) throws IOException
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream(initialBufferSize);
        // The copy buffer is at least 4096 bytes. A 100-byte file starts a 100-byte output buffer
        // but reads in 4096-byte chunks.
        copyInputStreamToOutputStream(is, os, Math.max(initialBufferSize, 4096), null);
        return os.toByteArray();
    }

    /**
     * Method that will read all bytes available from the stream until it ends; so only use for relatively small streams.
     *
     * @param is
     *            the input stream
     * @return the byte array
     * @throws IOException
     *             if there is any error
     */
    public static byte[] readInputStream(InputStream is) throws IOException
    {
        return readInputStream(is, 4096);
    }

    public static byte[] readFile(Path path) throws IOException
    {
        final long size = Files.size(path);
        // A Java array holds at most Integer.MAX_VALUE bytes. The size only sets the initial
        // capacity, so a file that changes size is still read to its end.
        if (size > Integer.MAX_VALUE) throw new IOException(path + " to large");
        try (InputStream is = Files.newInputStream(path)){
            return readInputStream(is, (int) size);
        }
    }

    public static String readUtf8File(Path path) throws IOException
    {
        return new String(readFile(path), StandardCharsets.UTF_8);
    }

    public static void writeUtf8File(Path path, String s) throws IOException
    {
        // The file is created if missing and truncated if present.
        try (final Writer w = utf8Writer(path)) {
            w.write(s);
        }
    }

    public static byte[] getBytes(Printable printable, String encoding)
    {
        PrintWriter writer = null;
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            // An unknown encoding name surfaces as an Error, not a checked exception.
            writer = new PrintWriter(new OutputStreamWriter(os, encoding));
            printable.print(writer);
            // The writer buffers, so without the flush the bytes would be missing from the array.
            writer.flush();
            return os.toByteArray();
        }
        catch (UnsupportedEncodingException e) {
            throw new Error(e); // charset needs to exist
        }
        finally {
            close(writer);
        }
    }

    public static byte[] getAsciiBytes(Printable printable)
    {
        // Characters that US-ASCII cannot encode are written as '?'.
        return getBytes(printable, "ASCII");
    }

    public static Writer utf8Writer(OutputStream os)
    {
        // The writer is buffered, so nothing reaches the stream until it is flushed or closed.
        return new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    public static Writer utf8Writer(Path path, boolean append) throws IOException
    {
        if (append)
            return utf8Writer(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE));
        return utf8Writer(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE));
    }

    public static Writer utf8Writer(Path path) throws IOException
    {
        return utf8Writer(path, false);
    }

    public static BufferedReader utf8BufferedReader(InputStream is)
    {
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    public static BufferedReader utf8BufferedReader(Path path) throws IOException
    {
        // Closing the returned reader also closes the file.
        return utf8BufferedReader(Files.newInputStream(path));
    }

    public static boolean deleteFile(Path file)
    {
        int maxAttempts = DEFAULT_FILE_DELETE_ATTEMPTS;
        int attempt = 0;
        while (attempt < maxAttempts) {
            ++attempt;
            if (attempt > 1) LOG.info("Delete File #%d: %s", attempt, file);
            try {
                // Success is finally judged by the existence check after the loop, so a file
                // removed by something else also counts.
                if (Files.deleteIfExists(file)) return true;
            }
            catch (Throwable t) {
                LOG.error("Error deleting file: %s", file);
            }
            // Math.random() is in [0, 1), so each pause is 200 to 699 ms. Five attempts sleep
            // between about 1.0 and 3.5 s in total.
            final long sleep = 200 + (int) (500d * Math.random());
            try {
                Thread.sleep(sleep);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying. The existence check below still
                // decides the result.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (Files.exists(file)) {
            LOG.error("Delete failed after %s attempts: %s", attempt, file);
            return false;
        }
        return true;
    }
}
