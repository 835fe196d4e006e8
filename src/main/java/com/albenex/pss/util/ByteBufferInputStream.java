/*
 * Adapts a ByteBuffer to InputStream, consuming it from position to limit. The buffer is not
 * copied, so each read moves the caller's buffer position.
 */
package com.albenex.pss.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its position to its limit (moving its position).
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buf;

    public ByteBufferInputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public int read() {
        // Masking maps signed bytes to 0 to 255, which keeps -1 free to mean end of stream.
        return buf.hasRemaining() ? buf.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // InputStream requires 0 for a zero-length request even at end of stream, so this check
        // comes before the -1 one.
        if (len == 0) return 0;
        if (!buf.hasRemaining()) return -1;
        int n = Math.min(len, buf.remaining());
        buf.get(b, off, n);
        return n;
    }
}
