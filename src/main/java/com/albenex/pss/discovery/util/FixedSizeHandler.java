package com.albenex.pss.discovery.util;

import java.io.OutputStream;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class FixedSizeHandler extends StreamHandler {
    private final int maxSize;
    private long size;

    /**
     * A basic handler that stops publishing records once the total length of the
     * formatted records exceeds maxSize characters.
     * 
     * @param maxSize
     *            maximum total length of formatted records
     * @param os
     *            output stream to write to
     * @param fmt
     *            formatter for the records
     */
    public FixedSizeHandler(int maxSize, OutputStream os, Formatter fmt) {
        super(os, fmt);
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Records filtered out here do not count towards size.
        if (!isLoggable(record))
            return;
        String msg;
        try {
            msg = getFormatter().format(record);
        } catch (Exception e) {
            // Records that fail to format are reported and do not count towards size.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        // Counts characters, not bytes, and grows even for dropped records, so once over maxSize
        // every later record is dropped. For example, with maxSize 100 and records of 60 and 50,
        // the second is dropped (110 > 100).
        size += msg.length();
        if (size > maxSize)
            return;
        super.publish(record);
    }
}
