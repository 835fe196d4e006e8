package com.albenex.pss.discovery.filestore;

import com.albenex.pss.discovery.util.CipherInputStream;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts reads from the wrapped base driver. Lifecycle calls and deletes go straight through to
 * base.
 */
public abstract class EncryptingFileStoreDriver implements FileStoreDriver {
	
	private final static Log LOG=Log.makeLog();
	
	protected FileStoreDriver base;

	// do not allow external use of this constructor
	protected EncryptingFileStoreDriver(FileStoreDriver base) {
		this.base=base;
	}
	
	@Override
	public void init() throws IOException {
		base.init();
	}
	
	@Override
	public void dispose() {
		base.dispose();
	}
	
	@Override
	public void close() {
		base.close();
	}
	
	protected abstract Cipher createCipher() throws IOException;
	
	protected abstract int getPrereadByteCount(long offset);
	
	/** flag indicates whether data written starting from a seeked position can be treated as
	 *  if the file were written sequentially from the beginning (true) 
	 */
	protected abstract boolean canWriteSeekedDataIndependently();
	
	protected abstract SecretKeySpec getKeyForFile(byte[] fileName);
	
	protected abstract FileIvGenerator getIvGeneratorForFile(byte[] fileName);
	
	@Override
	public InputStream read(Path path,long offset,Long length,boolean forceUnencrypted) throws IOException {

		// The raw bytes come from base with no cipher set up, so no key or IV is derived.
		if(forceUnencrypted)
			return base.read(path, offset,length,true);
		
		Cipher cipher=createCipher();
		
		// Bytes before offset that must be decrypted first so the cipher lines up. For example,
		// offset 100 with 4 preread bytes means base reads from 96, length 10 becomes 14, and the
		// first 4 plaintext bytes are dropped.
		int skipBytes=getPrereadByteCount(offset);
			
		// we need to set the IV for the offset *before* we preread data
		offset-=skipBytes;
		
		// extend length to include prereads
		if(length!=null)
			length+=skipBytes;
		
		// Key and IV both come from the normalized name, so "/a/b" and "a/b" decrypt with the same
		// key.
		byte[] fileNamePayload=normalizeFileName(path.toString());
		// each file has unique key
		SecretKeySpec key=getKeyForFile(fileNamePayload);
		// each file has unique civ
		AlgorithmParameterSpec civ = getIvGeneratorForFile(fileNamePayload).getIvForOffset(offset);
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, civ);
		} catch (Throwable t) {
			throw new IOException("Failed to initialise cipher for decryption",t); // normalize thrown exception
		}		
		
		CipherInputStream cis = new CipherInputStream(base.read(path, offset,length,false),cipher);
		// Drops the preread plaintext so the caller's stream starts at the requested offset.
		cis.skip(skipBytes);
		
		return cis;
	}
	
	@Override
	public void delete(String path,boolean deleteWholeTree) throws IOException {
		base.delete(path,deleteWholeTree);
	}

	/*
	 * normalize file name, remove leading '/' if present
	 */
	private byte[] normalizeFileName(String s) {
		if(s.startsWith("/"))
			s=s.substring(1);
		return s.getBytes(StandardCharsets.UTF_8);
	}

	protected interface FileIvGenerator {
		AlgorithmParameterSpec getIvForOffset(long offset);
	}
	 
}
