/*
 * Reads, writes and deletes plain files through java.nio, with no encryption and no state of its
 * own. read opens a fresh channel positioned at the offset and bounds it when a length is given.
 * writeOpen opens the file with the default options, which create the file or truncate it. delete
 * removes one entry, or a whole directory tree when asked.
 */
package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import pss.org.apache.commons.io.input.BoundedInputStream;

/** Plain files on the local file system. Holds nothing open: close() and dispose() may be called any number of times. */
public class BasFileStoreDriver implements FileStoreDriver {

	@Override
	public void dispose() {
	}

	@Override
	public void close() {
	}

	@Override
	public InputStream read(Path filePath, long offset, Long length, boolean forceUnencrypted) throws IOException {
		InputStream is = Channels.newInputStream(Files.newByteChannel(filePath).position(offset));
		// A null length reads to the end of the file. For example, offset 10 with length 5 yields
		// bytes 10 to 14.
		return length == null ? is : new BoundedInputStream(is, length);
	}

	@Override
	public OutputStream writeOpen(Path filePath, boolean seekedWrite) throws IOException {
		return Files.newOutputStream(filePath);
	}

	@Override
	public void delete(String path, boolean deleteWholeTree) throws IOException {
		Path p = Path.of(path);
		if (deleteWholeTree && Files.isDirectory(p)) {
			try (Stream<Path> tree = Files.walk(p)) {
				// Reverse path order puts each directory after everything inside it, so every
				// directory is already empty when it is deleted.
				for (Path f : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(f);
			}
		} else
			Files.deleteIfExists(p);
	}
}
