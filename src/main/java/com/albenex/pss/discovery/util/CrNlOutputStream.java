/*
 * An output filter that puts a CR before every LF, in single-byte and block writes alike, and
 * passes all other bytes through. factory() lets it be plugged in as a ProcessUtils filter.
 */
package com.albenex.pss.discovery.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns each LF into CR LF.
 */
public class CrNlOutputStream extends FilterOutputStream
{
    public CrNlOutputStream(OutputStream os)
    {
        super(os);
    }

    public static ProcessUtils.FilterFactory factory()
    {
        return CrNlOutputStream::new;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (b == '\n') out.write('\r');
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        int from = off;
        for (int i = off; i < off + len; i++) {
            if (b[i] == '\n') {
                out.write(b, from, i - from);
                out.write('\r');
                // from stays on the LF, so the LF goes out at the start of the next chunk, after
                // the CR. For example, "a\nb" is written as "a", "\r", then "\nb".
                from = i;
            }
        }
        out.write(b, from, off + len - from);
    }
}
