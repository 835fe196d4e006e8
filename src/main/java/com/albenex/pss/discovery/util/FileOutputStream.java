/*
 * Wraps the standard file output stream to record whether close was called. If the stream is
 * garbage-collected while still open, finalize logs an error naming the file, path or descriptor
 * it was built from.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileOutputStream extends java.io.FileOutputStream {
    private static Log LOG = Log.makeLog();

    private final boolean open;
    private volatile boolean closed;
    private final String desc;

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        open = true;
        desc = file.toString();
    }

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
        open = true;
        desc = file.toString();
    }

    public FileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
        open = true;
        desc = name;
    }

    public FileOutputStream(String name) throws FileNotFoundException {
        super(name);
        open = true;
        desc = name;
    }

    public FileOutputStream(FileDescriptor fdObj) {
        super(fdObj);
        open = true;
        // Standard output and standard error are named explicitly, while other descriptors use
        // their toString.
        if (fdObj == FileDescriptor.out)
            desc = "FileDescriptor.out";
        else if (fdObj == FileDescriptor.err)
            desc = "FileDescriptor.err";
        else
            desc = fdObj.toString();
    }

    @Override
    public void close() throws IOException {
        super.close();
        // This flag is set only after super.close returns, so a close that throws still counts as
        // open when finalize runs.
        closed = true;
    }

    @Override
    protected void finalize() throws IOException {
        if (open && !closed)
            LOG.error("FileOutputStream finalised with file open: " + desc);
        try {
            super.finalize();
        } catch (Throwable e) {
            // finalize is declared to throw IOException, so any Throwable from the superclass is
            // wrapped in one.
            throw new IOException(e);
        }
    }
}
