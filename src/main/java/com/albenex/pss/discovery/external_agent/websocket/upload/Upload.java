package com.albenex.pss.discovery.external_agent.websocket.upload;

import java.nio.ByteBuffer;

/** Where the bytes of one upload from a device go. */
public interface Upload {
    /** What to run when the receiver cancels the upload (tell the device to stop). */
    void onCancel(Runnable cancellor);

    /** Takes the next bytes; the callback is called once they are passed on (or failed). */
    void offer(ByteBuffer data, UploadCallback callback);

    /**
     * True once at least the upload's size in bytes has been offered.
     */
    boolean isComplete();

    void close();
}
