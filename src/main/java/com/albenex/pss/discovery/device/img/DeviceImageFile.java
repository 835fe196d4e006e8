/*
 * Base for parsed firmware image files. The constructor takes the file name and load mode, reads
 * the length from the accessor, rejects files longer than Integer.MAX_VALUE bytes and builds a
 * slice covering the whole file. Subclasses fill in id, version, file type and hardware revisions,
 * and resolve sub-image ids to slices of this file. After storing the image, callers attach a
 * database id.
 */
package com.albenex.pss.discovery.device.img;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class DeviceImageFile implements Serializable {
	private final String fileName;

	protected final DeviceImageFileLoadMode loadMode;
	protected final long fileLength;
	protected final DeviceImageFileSlice wholeFile;

	protected String version;

	/**
	 * Points at a range of a parsed image; offset and length are in bytes from the start of that
	 * image.
	 */
	public static class DeviceImageFileSlice implements Serializable {
		public final DeviceImageFile image;
		public final long offset;
		public final long length;

		public DeviceImageFileSlice(DeviceImageFile image, long offset, long length) {
			this.image = image;
			this.offset = offset;
			this.length = length;
		}
	}

	protected final Set<String> hwRevisions = new HashSet<>();
	protected String id;
	private long databaseId;
	protected DeviceImageType fileType;

	/**
	 * Package-private, so only classes in this package can build images.
	 */
	DeviceImageFile(DeviceImageAccessor file, String fileName, DeviceImageFileLoadMode loadMode) throws IOException {
		super();
		this.fileName = fileName;
		this.loadMode = loadMode;
		fileLength = file.getLength();

		// Any length of 2^31 bytes or more fails here, before a subclass parses anything.
		if (fileLength > Integer.MAX_VALUE) {
			throw new IOException(file+" too large");
		}

		// Precomputed once; getFile() with no arguments always returns this same slice.
		wholeFile = new DeviceImageFileSlice(this, 0, fileLength);
	}

	public String getId() {
		return id;
	}

	/**
	 * An image whose id was never set matches nothing, not even a null argument.
	 */
	public boolean matchId(String id) {
		return this.id != null && this.id.equals(id);
	}

	public String getVersion() {
		return version;
	}

	public DeviceImageType getFileType() {
		return fileType;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * Uses the most specific label it has. That is the version when known, else the only hardware
	 * revision when exactly one is recorded. With zero or several revisions and no version it says
	 * "unknown version".
	 */
	public String getAuditLogDescription() {
		if (version != null)
			return fileName + ", version: " + version;
		else if (hwRevisions.size() == 1)
			return fileName + ", hw: " + hwRevisions.iterator().next();
		else
			return fileName + ", unknown version";
	}

	/**
	 * Returns a sorted, unmodifiable copy, so callers cannot change the set and the order does not
	 * depend on hashing.
	 */
	public List<String> getHwRevisions() {
		return hwRevisions.stream().sorted().collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Looks up the sub-image with no variant by passing null.
	 */
	public final DeviceImageFileSlice getFile(String subimgId) {
		return getFile(subimgId, null);
	}

	public abstract DeviceImageFileSlice getFile(String subimgId, String variant);
	public abstract Set<ImageType> getSubimgTypes();
	public DeviceImageFileSlice getFile() { return wholeFile; }
	public abstract long getExpectedLength();
}
