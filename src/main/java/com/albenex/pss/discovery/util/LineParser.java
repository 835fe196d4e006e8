/*
 * Output stream that splits the bytes written to it into lines and passes each non-empty line to
 * the subclass's parseLine, optionally also passing the raw bytes to the wrapped stream. Both
 * write methods feed parseByte, which buffers printable ASCII and ends a line on CR or LF; flush
 * hands over any unfinished line before flushing the wrapped stream.
 */
package com.albenex.pss.discovery.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class LineParser extends FilterOutputStream
{
    private final StringBuilder buffer = new StringBuilder();

    private final boolean writeToOut;

    public LineParser(OutputStream out)
    {
        this(out, true);
    }

    public LineParser(OutputStream out, boolean writeToOut)
    {
        super(out);
        this.writeToOut = writeToOut;
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        // Overriding the array form writes the whole block to out in one call, instead of
        // FilterOutputStream's byte-by-byte default.
        if (writeToOut) out.write(b, off, len);

        for (int i = 0; i < len; ++i) {
            parseByte(b[off + i]);
        }
    }

    public void write(int b) throws IOException
    {
        if (writeToOut) out.write(b);

        parseByte(b);
    }

    public void flush() throws IOException
    {
        sendLine();
        super.flush();
    }

    private void parseByte(int b)
    {
        if (b == '\n' || b == '\r') { // Either ends a line.
            sendLine();
        }
        else {
            // Array bytes arrive sign-extended, so 0xC3 becomes -61 and, like control characters
            // and DEL, is stored as '?'.
            if (b < 0x20 || b > 0x7e) b = '?';
            buffer.append((char) b);
        }
    }

    private void sendLine()
    {
        // An empty buffer is skipped, so CRLF pairs and blank lines never produce an empty
        // parseLine call.
        if (buffer.length() > 0) {
            final String line = buffer.toString();
            buffer.setLength(0);
            parseLine(line);
        }
    }

    protected abstract void parseLine(String line);
}
