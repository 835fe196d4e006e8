/*
 * Kinds of sub-image inside a device image, with two predicates used to classify them.
 */
package com.albenex.pss.discovery.device.img;

public enum ImageType {
	legacy, recovery, filesystem, bootstrap,
	test, avr, monitor, stage1, upgrade, fex, efi, pkg, script,
	kernel, dt, initramfs
	;

	/**
	 * Only bootstrap and legacy count as final; every other kind returns false.
	 */
	public boolean isFinal() {
		return this == bootstrap  || this == legacy;
	}

	public boolean isUpgradeStatusSupported() {
		return this == recovery || this == filesystem || this == bootstrap;
	}
}
