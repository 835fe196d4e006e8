/*
 * Reports a sub-image whose offset and length were rejected, recording the offset, the length and
 * the file length in the message.
 */
package com.albenex.pss.discovery.device.img;

public class BadOffset extends InvalidImageException
{
	private static final long serialVersionUID = -2566239383304873742L;

	public BadOffset(long offset, long length, long fileLength) { super("Invalid PSS sub-image offset: "+offset+"/"+length+" ["+fileLength+"]"); }
}
