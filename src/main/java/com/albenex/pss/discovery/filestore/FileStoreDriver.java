/*
 * Contract for a file store: optional init, dispose and close, ranged reads from an offset,
 * opening write streams, and deletion of a path or a whole tree.
 */
package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public interface FileStoreDriver extends AutoCloseable {

	default void init() throws IOException {
	}
	
	void dispose();

	void close();
	
	/**
	 * The length is a boxed Long, so it may be null; the encrypting driver leaves a null length
	 * unextended.
	 */
	InputStream read(Path filePath,long offset,Long length,boolean forceUnencrypted) throws IOException;

	OutputStream writeOpen(Path filePath,boolean seekedWrite) throws IOException;

	void delete(String path,boolean deleteWholeTree) throws IOException;
}
