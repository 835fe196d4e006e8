/*
 * Wraps the standard file input stream to record whether close was called. If the stream is
 * garbage-collected while still open, finalize logs an error that names the file.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileInputStream extends java.io.FileInputStream {
    private static Log LOG = Log.makeLog();

    private final boolean open;
    private volatile boolean closed;
    private final String desc;

    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
        open = true;
        desc = file.toString();
    }

    public FileInputStream(String name) throws FileNotFoundException {
        super(name);
        open = true;
        desc = name;
    }

    public FileInputStream(FileDescriptor fdObj) {
        super(fdObj);
        open = true;
        // Standard input gets a readable name, while other descriptors fall back to their
        // toString.
        if (fdObj == FileDescriptor.in)
            desc = "FileDescriptor.in";
        else
            desc = fdObj.toString();
    }

    @Override
    public void close() throws IOException {
        super.close();
        // This flag is set only after super.close returns, so a close that throws still counts as
        // open.
        closed = true;
    }

    @Override
    protected void finalize() throws IOException {
        if (open && !closed)
            LOG.error("FileInputStream finalised with file open: " + desc);
        try {
            super.finalize();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }
}
