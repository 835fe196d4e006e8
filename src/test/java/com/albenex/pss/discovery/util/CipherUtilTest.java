/*
 * Checks CipherUtil's two uses of a hex key: stream wrappers whose stored size getUnencryptedSize
 * maps back to the plain length, and a FileStoreDriver that stores a file at its plain size,
 * decrypts any byte range of it and can also return the stored bytes untouched.
 */
package com.albenex.pss.discovery.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.albenex.pss.discovery.filestore.FileStoreDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherUtilTest {
    private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Test
    void keyedStreamsRoundTripBehindAnIv() throws Throwable {
        byte[] plain = "{\"apiKey\":\"k\"}".getBytes(UTF_8);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (OutputStream os = CipherUtil.encryptOutputStream(stored, KEY)) {
            os.write(plain);
        }
        // The 14 plain bytes of this JSON must be recovered from the size of the stored stream
        // alone.
        assertEquals(plain.length, CipherUtil.getUnencryptedSize(stored.size()));
        assertArrayEquals(plain, CipherUtil.decryptInputStream(new ByteArrayInputStream(stored.toByteArray()), KEY).readAllBytes());
    }

    @Test
    void driverKeepsTheSizeAndReadsFromAnyOffset(@TempDir Path dir) throws Throwable {
        // driver() takes no key, so init must set one before it is used.
        CipherUtil.init(KEY);
        byte[] plain = new byte[1000];
        new Random(1).nextBytes(plain);
        Path file = dir.resolve("users.json");
        try (FileStoreDriver d = CipherUtil.driver(); OutputStream os = d.writeOpen(file, false)) {
            os.write(plain);
        }
        byte[] stored = Files.readAllBytes(file);
        // Same length but different bytes: the driver encrypts in place without adding a header or
        // padding.
        assertEquals(plain.length, stored.length);
        assertFalse(Arrays.equals(plain, stored));
        assertArrayEquals(plain, read(file, 0, (long) stored.length, false));
        // Offset 37 with length 100 must give plain bytes 37 to 136, so decryption can start in
        // the middle of the file.
        assertArrayEquals(Arrays.copyOfRange(plain, 37, 137), read(file, 37, 100L, false));
        // A null length reads to the end: the last 8 bytes, 992 to 999.
        assertArrayEquals(Arrays.copyOfRange(plain, 992, 1000), read(file, 992, null, false));
        // raw true returns the stored bytes as they are on disk, without decrypting them.
        assertArrayEquals(stored, read(file, 0, null, true));
    }

    private static byte[] read(Path file, long offset, Long length, boolean raw) throws Exception {
        try (InputStream is = CipherUtil.driver().read(file, offset, length, raw)) {
            return is.readAllBytes();
        }
    }
}
