/*
 * Collects an upload's bytes in memory until at least size bytes have arrived, then decodes them
 * as UTF-8 and runs the onComplete handler on the DeviceExecutor. Each offer acknowledges its
 * callback at once, so this sink never holds the device back. The handler is read when the task
 * runs, so onComplete has to be set before then.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.discovery.device.DeviceExecutor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** An upload read into memory: a small file (metadata) handed over as a UTF-8 string once all its bytes are in. */
public class FileUpload implements Upload {

    public interface OnUploadComplete {
        void onUploadComplete(String data);
    }

    private final DeviceExecutor executor;
    private final long size;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private OnUploadComplete onComplete;

    public FileUpload(DeviceExecutor executor, long size) {
        this.executor = executor;
        this.size = size;
    }

    public void onComplete(OnUploadComplete onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public void onCancel(Runnable cancellor) {
        // nothing cancels an upload read into memory
    }

    @Override
    public void offer(ByteBuffer data, UploadCallback callback) {
        boolean complete;
        synchronized (this) {
            // Copies only the buffer's remaining bytes from its backing array, so the ByteBuffer
            // must be array-backed. Its position is left unchanged.
            bytes.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
            // For example, with size 10 and offers of 6 and then 4 bytes, the second offer finds
            // 10 >= 10 and hands the text over.
            complete = isComplete();
        }
        callback.succeeded();
        if (complete) {
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            // The handler runs on the executor, off the thread that delivered the frame.
            executor.execute(() -> onComplete.onUploadComplete(text));
        }
    }

    @Override
    public synchronized boolean isComplete() {
        return bytes.size() >= size;
    }

    @Override
    public void close() {
    }
}
