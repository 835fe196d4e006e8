/*
 * XORs each byte read from data with the next byte from key, in both read paths, so key advances
 * exactly one byte per data byte delivered. End of data is passed through without consuming key.
 */
package com.albenex.pss.discovery.util.streams;

import java.io.IOException;
import java.io.InputStream;

/** Reads data XORed byte by byte with a key stream. */
public class XorInputStream extends InputStream {
    private final InputStream data;
    private final InputStream key;

    public XorInputStream(InputStream data, InputStream key) {
        this.data = data;
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = data.read();
        // The mask keeps the result in 0 to 255 so it cannot be mistaken for end of stream.
        return b < 0 ? b : (b ^ key.read()) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = data.read(b, off, len);
        // Only the n bytes actually read are XORed; when n is -1 the loop does nothing and -1 is
        // returned.
        for (int i = 0; i < n; i++)
            b[off + i] ^= key.read();
        return n;
    }

    @Override
    public void close() throws IOException {
        // Only data is closed; key is left to whoever supplied it.
        data.close();
    }
}
