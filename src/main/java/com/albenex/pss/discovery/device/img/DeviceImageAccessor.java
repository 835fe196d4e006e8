/*
 * Source of an image's bytes: its total length, a stream for reading the contents, and slices
 * addressed by offset and length.
 */
package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.InputStream;

public interface DeviceImageAccessor {
	long getLength() throws IOException;
	public InputStream read() throws IOException;
	public DeviceImageAccessorSlice unsafeSlice(long offset, long length);
}
