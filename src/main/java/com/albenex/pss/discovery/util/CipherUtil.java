/*
 * Wraps streams in AES in CTR mode without padding. Encryption writes a fresh IV ahead of the
 * ciphertext, and decryption reads that IV back from the head of the stream, so both sides need
 * the same hex-encoded key. A file store driver, built once by init, is shared as static state.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.filestore.AesEncryptingFileStoreDriver;
import com.albenex.pss.discovery.filestore.BasFileStoreDriver;
import com.albenex.pss.discovery.filestore.FileStoreDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pss.org.apache.commons.codec.binary.Hex;

public class CipherUtil {
    public final static int KEY_LENGTH = 32;
    private final static String ALGORITHM = "AES/CTR/NoPadding";
    public final static int NONCE_LENGTH = 12;
    public final static int IV_LENGTH = 16;

    private static AesEncryptingFileStoreDriver encryptingFileStoreDriver;

    /**
     * Must run before driver() is used, because the field stays null until it does. Hex.decodeHex
     * throws if the secret is not valid hex.
     */
    public static void init(String secret) throws Throwable {
        encryptingFileStoreDriver = new AesEncryptingFileStoreDriver(
                new BasFileStoreDriver(), Hex.decodeHex(secret));
        encryptingFileStoreDriver.init();
    }

    public static FileStoreDriver driver() {
        return encryptingFileStoreDriver;
    }

    public static OutputStream encryptOutputStream(
            OutputStream outputStream, String secret) throws Throwable {
        SecureRandom random = OsUtil.getSecureRandom();
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] iv = new byte[IV_LENGTH];
        // The IV is the 12 random nonce bytes followed by four zero bytes, which CTR mode uses as
        // its starting block counter.
        System.arraycopy(nonce, 0, iv, 0, nonce.length);
        // The IV goes out unencrypted before any ciphertext, which is what decryptInputStream
        // reads first.
        outputStream.write(iv);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        Key key = new SecretKeySpec(Hex.decodeHex(secret), "AES");
        IvParameterSpec ivs = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivs);

        return new CipherOutputStream(outputStream, cipher);
    }

    public static InputStream decryptInputStream(
            InputStream inputStream, String secret) throws Throwable {
        byte[] iv = new byte[IV_LENGTH];
        inputStream.readNBytes(iv, 0, iv.length);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        Key key = new SecretKeySpec(Hex.decodeHex(secret), "AES");
        IvParameterSpec ivs = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivs);

        return new javax.crypto.CipherInputStream(inputStream, cipher);
    }

    public static long getUnencryptedSize(long size) {
        // CTR without padding keeps ciphertext the same length as plaintext, so only the IV prefix
        // is subtracted: 1040 stored bytes give 1024.
        return size - IV_LENGTH;
    }

    public static byte[] makeKey(int keyNumber) {
        // Returns 32 bytes when keyNumber is 256 and 16 bytes for any other value, with every byte
        // set to the low eight bits of keyNumber.
        byte[] key = new byte[keyNumber == 256 ? 32 : 16];
        Arrays.fill(key, (byte) keyNumber);
        return key;
    }
}
