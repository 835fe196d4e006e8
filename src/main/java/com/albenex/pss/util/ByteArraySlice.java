package com.albenex.pss.util;

import java.io.Serializable;

/**
 * A window onto part of a byte array; slices share the backing array.
 */
public class ByteArraySlice implements Serializable {
    /**
     * Not copied: a change to the array shows through every slice that shares it.
     */
    private final byte[] bytes;
    private final int start;
    private final int length;

    public ByteArraySlice(byte[] bytes, int start, int length) {
        this.bytes = bytes;
        this.start = start;
        this.length = length;
    }

    /** The backing array (the slice begins at {@link #getStart()}). */
    public byte[] getBytes() {
        return bytes;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        // A negative length also counts as empty.
        return length <= 0;
    }

    /** A slice of this one, offset relative to this slice's start. */
    public ByteArraySlice slice(int offset, int length) {
        // Nothing checks that the new range lies within the array.
        return new ByteArraySlice(bytes, start + offset, length);
    }

    /** This slice without its first n bytes. */
    public ByteArraySlice dropFront(int n) {
        // n larger than the length gives a negative length, which isEmpty() treats as empty.
        return slice(n, length - n);
    }
}
