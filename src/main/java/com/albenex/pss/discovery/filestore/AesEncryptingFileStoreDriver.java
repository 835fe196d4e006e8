/*
 * Supplies the hooks of EncryptingFileStoreDriver for AES in counter mode, and encrypts writes
 * itself. For each file, derive feeds one purpose byte and then the path bytes into HMAC-SHA256
 * keyed with the master key. Purpose 0 yields the AES key and purpose 1 the IV nonce. A read from
 * any offset starts at that offset's block counter and skips the preread bytes within that block.
 * A write always starts at counter 0.
 */
package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CTR over the base driver: the stored size is the data size (no header), readable from any offset.
 * Each file's key and IV nonce are HMAC-SHA256 of its path under the master key; the IV's low 8 bytes
 * count the 16-byte blocks.
 */
public class AesEncryptingFileStoreDriver extends EncryptingFileStoreDriver {

	private static final int BLOCK = 16;

	private final byte[] masterKey;

	public AesEncryptingFileStoreDriver(FileStoreDriver base, byte[] masterKey) {
		super(base);
		this.masterKey = masterKey;
	}

	@Override
	protected Cipher createCipher() throws IOException {
		try {
			return Cipher.getInstance("AES/CTR/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new IOException("AES/CTR not available", e);
		}
	}

	@Override
	protected int getPrereadByteCount(long offset) {
		// For example, offset 35 lies in block 2 (bytes 32 to 47), 3 bytes in, so this returns 3,
		// and the IV generator returns counter 2 for that offset.
		return (int) (offset % BLOCK);
	}

	@Override
	protected boolean canWriteSeekedDataIndependently() {
		return true;
	}

	@Override
	protected SecretKeySpec getKeyForFile(byte[] fileName) {
		// The full 32-byte HMAC output becomes the key, so files are encrypted with AES-256.
		return new SecretKeySpec(derive(0, fileName), "AES");
	}

	@Override
	protected FileIvGenerator getIvGeneratorForFile(byte[] fileName) {
		byte[] nonce = derive(1, fileName);
		return offset -> {
			byte[] iv = Arrays.copyOf(nonce, BLOCK);
			// Writes a big-endian block counter over bytes 8 to 15, for example 2 for offset 35.
			// Bytes 0 to 7 keep the first 8 bytes of the nonce.
			ByteBuffer.wrap(iv).putLong(8, offset / BLOCK);
			return new IvParameterSpec(iv);
		};
	}

	@Override
	public OutputStream writeOpen(Path filePath, boolean seekedWrite) throws IOException {
		String s = filePath.toString();
		// For example, both "/a/b" and "a/b" give the bytes of "a/b", so a path gets the same key
		// and nonce with or without a leading slash.
		byte[] fileName = (s.startsWith("/") ? s.substring(1) : s).getBytes(StandardCharsets.UTF_8); // as the base's read
		Cipher cipher = createCipher();
		try {
			// The counter starts at 0, so the stream encrypts from the file's first byte onward.
			cipher.init(Cipher.ENCRYPT_MODE, getKeyForFile(fileName), getIvGeneratorForFile(fileName).getIvForOffset(0));
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed to initialise cipher for encryption", e);
		}
		return new CipherOutputStream(base.writeOpen(filePath, seekedWrite), cipher);
	}

	private byte[] derive(int purpose, byte[] fileName) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
			// The purpose byte is fed in before the name, so the key (0) and the nonce (1) of one
			// file come from different HMAC inputs.
			mac.update((byte) purpose);
			return mac.doFinal(fileName);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
