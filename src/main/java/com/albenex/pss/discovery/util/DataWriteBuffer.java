package com.albenex.pss.discovery.util;

import java.io.IOException;

/**
 * A sink that data records are written into.
 */
public interface DataWriteBuffer
{
    void write(byte[] data) throws IOException;
}
