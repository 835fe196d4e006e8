/*
 * Write-side counterpart of XorInputStream: each byte is XORed with the next key byte before it
 * reaches the wrapped stream. The same key stream at the same position therefore undoes the
 * encoding.
 */
package com.albenex.pss.discovery.util.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes data XORed byte by byte with a key stream. */
public class XorOutputStream extends FilterOutputStream {
    private final InputStream key;

    public XorOutputStream(OutputStream out, InputStream key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so the XOR result needs no mask.
        out.write(b ^ key.read());
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The XOR goes into a copy so the caller's array is untouched, and the range is written in
        // one call rather than byte by byte.
        byte[] x = new byte[len];
        for (int i = 0; i < len; i++)
            x[i] = (byte) (b[off + i] ^ key.read());
        out.write(x);
    }
}
