/*
 * Raised when a magic number read from an image is not among the accepted values. check tests
 * membership, and the message lists every accepted value in the "0x%08x" form next to the value
 * actually read.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.ArrayUtil;

public class BadMagic extends InvalidImageException
{
	private static final long serialVersionUID = 1L;

	public BadMagic(String fileType, long[] expected, long got) { super(String.format("Bad "+fileType+" magic, expected "+expected(expected)+", got 0x%08x", got)); }

	private static String expected(long[] expected) {
		return StringUtil.listA("0x%08x", ", ", " or ", "", "", ArrayUtil.toObjectArray(expected));
	}

	public static void check(String fileType, long[] expected, long got) throws BadMagic {
		if (!ArrayUtil.contains(expected, got)) {
			throw new BadMagic(fileType, expected, got);
		}
	}

	/**
	 * Wraps the single accepted value in a one-element array, so both overloads share the same
	 * test and message.
	 */
	public static void check(String fileType, long expected, long got) throws BadMagic {
		check(fileType, new long[]{expected}, got);
	}
}
