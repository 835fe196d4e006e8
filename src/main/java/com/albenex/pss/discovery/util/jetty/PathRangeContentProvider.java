package com.albenex.pss.discovery.util.jetty;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;

import pss.org.apache.commons.io.input.BoundedInputStream;
import pss.org.eclipse.jetty.client.util.InputStreamContentProvider;

/** The bytes of a file from offset, length bytes (to the end of the file when length is null). */
public class PathRangeContentProvider extends InputStreamContentProvider implements CancellableContentProvider {
    private final long length;
    private volatile boolean failed;

    public PathRangeContentProvider(Path path, long offset, Long length) throws IOException {
        this(open(path, offset, length));
    }

    private PathRangeContentProvider(BoundedInputStream in) {
        super(in);
        this.length = in.getMaxCount();
    }

    private static BoundedInputStream open(Path path, long offset, Long length) throws IOException {
        SeekableByteChannel channel = Files.newByteChannel(path);
        try {
            channel.position(offset);
            return new BoundedInputStream(Channels.newInputStream(channel), length != null ? length : channel.size() - offset);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    protected void onReadFailure(Throwable failure) {
        failed = true;
    }

    @Override
    public void failed(Throwable failure) {
        failed = true;
        super.failed(failure);
    }

    @Override
    public void cancel() {
        failed(new CancellationException("upload cancelled"));
    }

    @Override
    public boolean isFailed() {
        return failed;
    }
}
