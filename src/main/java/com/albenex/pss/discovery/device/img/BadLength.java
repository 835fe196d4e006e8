/*
 * Length failures found while parsing an image. Each static helper compares a length with one or
 * two bounds. On a violation it throws with a message naming the field and the relation that
 * failed, so a caller can validate a parsed length in one statement.
 */
package com.albenex.pss.discovery.device.img;

public class BadLength extends InvalidImageException
{
	private static final long serialVersionUID = 1L;

	public BadLength(String msg) { super(msg); }

	public static void check(String what, int length, int min, int max) throws BadLength {
		if (length < min || length > max) {
			throw new BadLength("Invalid "+what+" length !("+min+" <= "+length+" <= "+max+")");
		}
	}

	public static void checkMin(String what, int length, int min) throws BadLength {
		if (length < min) {
			throw new BadLength("Invalid "+what+" length !("+min+" <= "+length+")");
		}
	}

	public static void checkMax(String what, int length, int max) throws BadLength {
		if (length > max) {
			throw new BadLength("Invalid "+what+" length !("+length+" <= "+max+")");
		}
	}

	/**
	 * Takes longs, so 64-bit sizes such as a file length can be compared without narrowing first.
	 */
	public static void checkEq(String what, long length, long value) throws BadLength {
		if (length != value) {
			throw new BadLength("Invalid "+what+" length !("+length+" != "+value+")");
		}
	}

	/**
	 * Only the upper bound is tested, so a negative value is cast and returned unchanged. For
	 * example, 3000000000 throws, while -5 returns -5.
	 */
	public static int checkInt(String what, long length) throws BadLength {
		if (length > Integer.MAX_VALUE) {
			throw new BadLength("Invalid "+what+" length !("+length+" <= Integer.MAX_VALUE)");
		}

		return (int)length;
	}
}
