/*
 * Signals an unsupported version of some image structure. check throws when the version read is
 * not among the accepted values, and the message names the structure and the rejected version.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.util.ArrayUtil;

public class BadVersion extends InvalidImageException
{
	private static final long serialVersionUID = -2675822931816249222L;

	public BadVersion(String msg) { super(msg); }

	public BadVersion(String what, Object version) {
		this("Unsupported "+what+" version: "+version);
	}

	public static void check(String what, int version, int... versions) throws BadVersion {
		if (!ArrayUtil.contains(versions, version)) {
			throw new BadVersion(what, version);
		}
	}
}
