/*
 * Extends the JCE CipherInputStream so that skip can move past more bytes than are already
 * decrypted and buffered.
 */
package com.albenex.pss.discovery.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class CipherInputStream extends javax.crypto.CipherInputStream {

    public CipherInputStream(InputStream is, Cipher c) {
        super(is, c);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0)
            return 0;

        /* If not enough bytes are available, skip by reading and discarding
         * the data in chunks.
         */
        if (available() >= n)
            return super.skip(n);

        long count = n;
        // Otherwise the bytes are read and discarded through a buffer of at most 1024 bytes. For n
        // = 3000 with nothing buffered, the loop reads until 3000 bytes are consumed or the stream
        // ends.
        int bufLen = (int) Math.min(1024L, count);
        byte[] buf = new byte[bufLen];
        while (count > 0) {
            int res = read(buf, 0, (int) Math.min(bufLen, count));
            if (res < 0)
                break;
            count -= res;
        }

        // This is the number of bytes actually skipped, which is less than n only when the stream
        // ended first.
        return n - count;
    }
}
