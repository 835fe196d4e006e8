/*
 * Reads and writes big-endian fixed-width fields over a ByteBuffer: unsigned 32- and 16-bit values
 * widened to long or int, raw byte runs, and ISO-8859-1 strings of a given byte length. Each call
 * advances the shared buffer position, so fields must be read and written in their on-wire order.
 */
package com.albenex.pss.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian reads and writes of the unsigned and string fields of wire/file formats.
 */
public class CommsByteBuffer {
    private final ByteBuffer buf;

    private CommsByteBuffer(ByteBuffer buf) {
        // The order is set on the buffer itself, so a buffer passed to wrap is switched to
        // big-endian for its other users too.
        this.buf = buf.order(ByteOrder.BIG_ENDIAN);
    }

    /** Reads and writes go through the given buffer, moving its position. */
    public static CommsByteBuffer wrap(ByteBuffer buf) {
        return new CommsByteBuffer(buf);
    }

    public static CommsByteBuffer wrap(ByteArraySlice slice) {
        // The buffer starts at the slice start with its limit at start plus length, but array()
        // still returns the whole backing array.
        return new CommsByteBuffer(ByteBuffer.wrap(slice.getBytes(), slice.getStart(), slice.getLength()));
    }

    public static CommsByteBuffer wrap(byte[] bytes) {
        return new CommsByteBuffer(ByteBuffer.wrap(bytes));
    }

    public static CommsByteBuffer allocate(int size) {
        return new CommsByteBuffer(ByteBuffer.allocate(size));
    }

    public byte[] array() {
        return buf.array();
    }

    public long getUnsignedInt() {
        // Masking keeps e.g. 0xFFFFFFFF as 4294967295 instead of -1.
        return buf.getInt() & 0xffffffffL;
    }

    public int getUnsignedIntAsInt() {
        // Math.toIntExact throws ArithmeticException for values above Integer.MAX_VALUE.
        return Math.toIntExact(getUnsignedInt());
    }

    public int getUnsignedShort() {
        return buf.getShort() & 0xffff;
    }

    public int getSignedInt() {
        return buf.getInt();
    }

    public byte[] getBytes(int n) {
        byte[] bytes = new byte[n];
        // Throws BufferUnderflowException without moving the position if fewer than n bytes
        // remain.
        buf.get(bytes);
        return bytes;
    }

    public String getString(int n) {
        // ISO-8859-1 maps each byte to one char, so n bytes give n characters.
        return new String(getBytes(n), StandardCharsets.ISO_8859_1);
    }

    public void putUnsignedInt(long value) {
        // Only the low 32 bits are written; e.g. 4294967295 becomes FF FF FF FF.
        buf.putInt((int) value);
    }

    public void putSignedInt(int value) {
        buf.putInt(value);
    }

    public void putUnsignedShort(int value) {
        buf.putShort((short) value);
    }

    /** The string's bytes, without length or terminator. */
    public void putString(String s) {
        // String.getBytes replaces characters outside ISO-8859-1 with '?'.
        buf.put(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
