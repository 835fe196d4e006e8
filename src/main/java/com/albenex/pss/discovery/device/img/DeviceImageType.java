/*
 * Top-level families of firmware image, each paired with a human-readable description.
 */
package com.albenex.pss.discovery.device.img;

public enum DeviceImageType {
	pss_legacy("Device legacy firmware image"),
	pss("Device firmware image"),

	pss_ptest("Device production test image"),

	dock_controller("DockController firmware image"),
	edge_controller("EdgeController firmware image"),
	pss3("Device firmware image (pss3)"),
	apk("Android image"),
	pss4("Device firmware image (pss4)"),
	m500("M500 firmware image"),
	;

	private String desc;
	DeviceImageType(String desc) {
		this.desc = desc;
	}

	/**
	 * Printing a constant gives its description, for example "Android image" for apk; name() still
	 * returns the identifier.
	 */
	@Override
	public String toString() {
		return desc;
	}
}
