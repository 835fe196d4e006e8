/*
 * Checked base of the Bad* image errors, so a caller can handle any rejected image with one catch.
 */
package com.albenex.pss.discovery.device.img;

public class InvalidImageException extends Exception
{
	private static final long serialVersionUID = 4116883458986039881L;

	public InvalidImageException(String message) { super(message); }
	public InvalidImageException(String message, Throwable t) { super(message, t); }
}
