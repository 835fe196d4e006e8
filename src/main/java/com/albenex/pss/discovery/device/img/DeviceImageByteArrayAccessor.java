/*
 * Serves a device image held wholly in memory: each read opens a fresh stream over the array, and
 * a slice reads a window of it.
 */
package com.albenex.pss.discovery.device.img;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DeviceImageByteArrayAccessor implements DeviceImageAccessor {
	private final byte[] bytes;

	public DeviceImageByteArrayAccessor(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public long getLength() {
		return bytes.length;
	}

	@Override
	public InputStream read() {
		return new ByteArrayInputStream(bytes);
	}

	// no bounds check: the bytes may be a header only, whose sub-images lie past its end
	@Override
	public DeviceImageAccessorSlice unsafeSlice(long offset, long length) {
		return new DeviceImageAccessorSlice() {
			@Override
			public long getOffset() {
				return offset;
			}

			@Override
			public long getLength() {
				return length;
			}

			@Override
			public InputStream read() {
				// ByteArrayInputStream stops at the end of the array, so a slice that runs past it
				// reads short or empty.
				return new ByteArrayInputStream(bytes, (int) offset, (int) length);
			}
		};
	}

	@Override
	public String toString() {
		return "image bytes[" + bytes.length + "]";
	}
}
