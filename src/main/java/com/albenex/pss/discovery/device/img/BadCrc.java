package com.albenex.pss.discovery.device.img;

import com.albenex.pss.util.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class BadCrc extends InvalidImageException
{
	private static final long serialVersionUID = 1L;

	public BadCrc(String what, long got, long calculated) { super(String.format("Bad "+what+" CRC [got 0x%08x, calculated 0x%08x]", got, calculated)); }

	/**
	 * Hashes the whole slice. A crcOffset of -1 never equals a stream position, so no bytes are
	 * zeroed.
	 */
	public static void check(String dataType, DeviceImageAccessorSlice readable, long expected) throws BadCrc, IOException {
		try (InputStream is = readable.read()) {
			check(dataType, is, -1, expected);
		}
	}

	/*
	 * Only differences from signature of previous `check` function:
	 *   - Source is via a ByteBuffer with position/limit strictly controlling interested range
	 *   - Does not throw IOException (ByteBuffers do not throw IOException during reading)
	 */
	public static void check(String dataType, ByteBuffer bytes, int offset, int length, int crcOffset, long expected) throws BadCrc {
		// Works on a duplicate so the caller's position and limit stay unchanged. The bytes
		// themselves are shared.
		bytes = bytes.duplicate();
		bytes.position(offset);
		bytes.limit(offset + length);

		try {
			check(dataType, new ByteBufferInputStream(bytes), crcOffset, expected);
		} catch (IOException e) {
			throw new Error("Unexpected IO Exception reading from bytes buffer", e);
		}
	}

	/**
	 * Reads to end of stream. Reads before crcOffset stop exactly at it, so the 4-byte field is
	 * never split. With crcOffset 10: read 10 bytes, hash 4 zeros, then read in 4096-byte blocks.
	 */
	private static void check(String dataType, InputStream is, int crcOffset, long expected) throws BadCrc, IOException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[4096];
		int pos = 0;
		while (true) {
			int n;

			if (pos == crcOffset) {
				// the CRC field itself is counted as zeros
				n = 4;

				is.skip(n);
				Arrays.fill(buf, 0, n, (byte)0);
			} else {
				if (pos < crcOffset) {
					n = crcOffset - pos;
				} else {
					n = buf.length;
				}

				n = is.read(buf, 0, n);
				if (n <= 0) {
					break;
				}
			}

			crc.update(buf, 0, n);
			pos += n;
		}

		long calculated = crc.getValue();
		if (expected != calculated) {
			throw new BadCrc(dataType, expected, calculated);
		}
	}
}
