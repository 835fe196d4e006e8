package com.albenex.pss.discovery;

/** Bytes that may or may not be there yet (the start-up log served by GET /startuplog). */
public interface ByteArrayProvider {
    /**
     * False while the bytes are not there yet.
     */
    boolean bytesAvailable();

    byte[] getBytes();
}
