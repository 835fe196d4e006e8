/*
 * Streams one byte range of a file as Jetty request content with a known length, and records
 * whether the upload failed or was cancelled so that others can poll isFailed. The public
 * constructor turns a null length into the rest of the file. The private constructor then hands
 * the stream from BasFileStoreDriver.read to InputStreamContentProvider, so getLength reports
 * exactly the byte count that was requested.
 */
package com.albenex.pss.discovery.util.jetty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;

import com.albenex.pss.discovery.filestore.BasFileStoreDriver;
import pss.org.eclipse.jetty.client.util.InputStreamContentProvider;

/** The bytes of a file from offset, length bytes (to the end of the file when length is null). */
public class PathRangeContentProvider extends InputStreamContentProvider implements CancellableContentProvider {
    private final long length;
    /**
     * volatile because failure may be recorded on one thread and read through isFailed on another.
     */
    private volatile boolean failed;

    public PathRangeContentProvider(Path path, long offset, Long length) throws IOException {
        // Files.size is only consulted when length is null; e.g. a 1000-byte file with offset 200
        // and no length gives 800 bytes.
        this(path, offset, length != null ? length : Files.size(path) - offset);
    }

    private PathRangeContentProvider(Path path, long offset, long length) throws IOException {
        super(new BasFileStoreDriver().read(path, offset, length, false));
        this.length = length;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    protected void onReadFailure(Throwable failure) {
        // A read error only sets the flag here, so isFailed turns true without the superclass's
        // failed handling.
        failed = true;
    }

    @Override
    public void failed(Throwable failure) {
        failed = true;
        super.failed(failure);
    }

    @Override
    public void cancel() {
        // Cancelling goes through failed, so the flag is set and the superclass receives a
        // CancellationException.
        failed(new CancellationException("upload cancelled"));
    }

    @Override
    public boolean isFailed() {
        return failed;
    }
}
