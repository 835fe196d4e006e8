/*
 * Holds the forward-slash path separator for file store paths, both as a char and as a String.
 */
package com.albenex.pss.discovery.filestore;

public abstract class FileStoreNode {
	
	public static final char SEPARATOR_CHAR='/';
	public static final String SEPARATOR="/";

}
