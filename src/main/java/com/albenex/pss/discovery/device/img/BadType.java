/*
 * Rejects an unrecognised image info type; the int constructor formats the number and delegates to
 * the string constructor.
 */
package com.albenex.pss.discovery.device.img;

public class BadType extends InvalidImageException
{
	private static final long serialVersionUID = -6563511935559512399L;

	public BadType(String msgSuffix) { super("Invalid PSS image info type: "+msgSuffix); }

	public BadType(int type) { this(Integer.toString(type)); }
}
