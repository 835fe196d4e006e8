/*
 * Streams an upload into a DeferredContentProvider, which an HTTP client reads as request content
 * of fixed length size. offer counts the bytes and queues each buffer with its callback in the
 * provider. It closes the provider once size bytes have been counted, so the request can finish. A
 * cancel from the request side runs the cancellor set by onCancel and fails the content. close()
 * before all bytes have arrived also fails it, and isFailed reports either case.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

import pss.org.eclipse.jetty.client.util.DeferredContentProvider;

/**
 * An upload passed on as it comes, as the content of an HTTP request (of size bytes): each offered buffer's
 * callback completes once the request has sent it, so the device is read no faster than the upload goes.
 */
public class ProxyingUpload implements Upload {

    private final long size;
    private final Content content = new Content();
    private long received;
    /**
     * Volatile because fail() sets it on one thread while the request side reads it through
     * isFailed on another.
     */
    private volatile boolean failed;
    private volatile Runnable cancellor;

    public ProxyingUpload(long size) {
        this.size = size;
    }

    public CancellableContentProvider getContentProvider() {
        return content;
    }

    @Override
    public void onCancel(Runnable cancellor) {
        this.cancellor = cancellor;
    }

    @Override
    public void offer(ByteBuffer data, UploadCallback callback) {
        boolean last;
        synchronized (this) {
            received += data.remaining();
            // For example, with size 100 and buffers of 60 and 40 bytes, the second buffer brings
            // received to 100, so the content is closed right after that buffer is queued.
            last = received >= size;
        }
        // Queued outside the lock. The provider keeps the callback until the request has consumed
        // the buffer, and that is what paces the device.
        content.offer(data, callback);
        if (last) {
            content.close();
        }
    }

    @Override
    public synchronized boolean isComplete() {
        return received >= size;
    }

    @Override
    public void close() {
        if (!isComplete()) {
            fail(new IOException("upload closed before its end"));
        }
    }

    private void fail(Throwable x) {
        failed = true;
        content.failed(x);
    }

    private class Content extends DeferredContentProvider implements CancellableContentProvider {
        @Override
        public long getLength() {
            return size;
        }

        @Override
        public void cancel() {
            Runnable c = cancellor;
            if (c != null) {
                c.run();
            }
            // Fails the content after the cancellor has run, so the request stops waiting for
            // bytes the device will no longer send.
            fail(new IOException("upload cancelled"));
        }

        @Override
        public boolean isFailed() {
            return failed;
        }
    }
}
