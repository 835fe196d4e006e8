/*
 * A byte range of an image, with its offset, its length and a stream for reading it.
 */
package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.InputStream;

public interface DeviceImageAccessorSlice {
	long getOffset();
	long getLength();
	public InputStream read() throws IOException;
}
