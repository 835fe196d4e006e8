/*
 * Signals a sub-image format value that the image parser does not accept, and carries that number
 * in its message.
 */
package com.albenex.pss.discovery.device.img;

public class BadFormat extends InvalidImageException
{
	private static final long serialVersionUID = 8524812380371386651L;

	public BadFormat(long format) { super("Invalid PSS sub-image format: "+format); }
}
