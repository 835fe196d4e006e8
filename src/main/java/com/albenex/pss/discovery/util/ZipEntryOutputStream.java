package com.albenex.pss.discovery.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes into a new entry of a zip stream; closing it leaves the zip (and the entry) open.
 */
public class ZipEntryOutputStream extends FilterOutputStream
{
    public ZipEntryOutputStream(ZipOutputStream zip, String entryName) throws IOException
    {
        super(zip);
        // The entry is opened at once, so the zip must not get another entry while this stream is
        // in use.
        zip.putNextEntry(new ZipEntry(entryName));
    }

    /** A filter that sends the output into the zip entry instead of the stream it is given. */
    public static ProcessUtils.FilterFactory redirectFactory(final ZipOutputStream zip, final String entryName)
    {
        // The stream os handed to the filter is ignored; output goes into the new entry.
        return os -> new ZipEntryOutputStream(zip, entryName);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Passes the whole range in one call, where FilterOutputStream would write it byte by
        // byte.
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        // Only flushes: neither the entry nor the zip is closed, so more entries can follow.
        flush();
    }
}
