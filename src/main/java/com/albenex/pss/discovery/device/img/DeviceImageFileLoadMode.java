/*
 * Each mode answers three questions. Are offsets checked? Yes for all but HEADER and
 * HEADER_ALLOW_UNKNOWN. Is data available, and are CRCs checked? Only for the two FULL modes. Are
 * unknown entries allowed? Only for the three _ALLOW_UNKNOWN modes.
 */
package com.albenex.pss.discovery.device.img;

public enum DeviceImageFileLoadMode {
	HEADER, HEADER_ALLOW_UNKNOWN,
	HEADER_OF_FULL_IMG, HEADER_OF_FULL_IMG_ALLOW_UNKNOWN,
	FULL, FULL_ALLOW_UNKNOWN;

	public boolean allowUnknown() {
		return this == FULL_ALLOW_UNKNOWN || this == HEADER_ALLOW_UNKNOWN || this == HEADER_OF_FULL_IMG_ALLOW_UNKNOWN;
	}

	public boolean checkOffsets() {
		return this == FULL || this == FULL_ALLOW_UNKNOWN || this == HEADER_OF_FULL_IMG || this == HEADER_OF_FULL_IMG_ALLOW_UNKNOWN;
	}

	public boolean dataAvailable() {
		return this == FULL || this == FULL_ALLOW_UNKNOWN;
	}

	/**
	 * CRC checking is tied to data availability, so changing dataAvailable also changes this.
	 */
	public boolean checkCrcs() {
		return dataAvailable();
	}
}
