package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the lines written to it (a child process's output) to the log instead of the wrapped stream.
 */
public class OsToLog extends OutputStream
{
    private static final Log LOG = Log.makeLog();

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public static OutputStream wrap(OutputStream os)
    {
        return new OsToLog();
    }

    @Override
    public synchronized void write(int b)
    {
        // CR is dropped, so lines ending in CR LF log the same as lines ending in LF.
        if (b == '\n') logLine();
        else if (b != '\r') line.write(b);
    }

    @Override
    public synchronized void flush()
    {
        // Flushing logs a partial line; an empty line is not logged.
        if (line.size() > 0) logLine();
    }

    private void logLine()
    {
        LOG.info("%s: %s", Thread.currentThread().getName(), line.toString(StandardCharsets.UTF_8));
        line.reset();
    }
}
