/*
 * Produces an endless, reproducible byte stream in which block n is the SHA-256 of the seed's
 * UTF-8 bytes followed by n as 8 big-endian bytes. The constructor starts at any byte offset by
 * computing the block and the position inside it directly. The same seed and offset therefore
 * always yield the same bytes.
 */
package com.albenex.pss.discovery.util.streams;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Endless deterministic key stream from a seed (SHA-256 of seed and block number), from a byte offset on. */
public class RandomInputStream extends InputStream {
    public static final long STREAM_OFFSET = 1024;

    private final byte[] seed;
    private final MessageDigest digest;
    private long block;
    private byte[] current;
    private int pos;

    public RandomInputStream(String seed, long offset) {
        this.seed = seed.getBytes(StandardCharsets.UTF_8);
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // 32 is the SHA-256 digest length; e.g. offset 70 gives block 2 (bytes 64 to 95) and
        // position 6.
        block = offset / 32;
        nextBlock();
        // Set after nextBlock because nextBlock resets pos to 0 and has already advanced block to
        // the following one.
        pos = (int) (offset % 32);
    }

    private void nextBlock() {
        // digest() resets the MessageDigest, so the seed must be fed again for every block.
        digest.update(seed);
        current = digest.digest(ByteBuffer.allocate(8).putLong(block++).array());
        pos = 0;
    }

    @Override
    public int read() {
        // A spent block is replaced instead of signalling end, so read never returns -1.
        if (pos == current.length)
            nextBlock();
        return current[pos++] & 0xff;
    }
}
