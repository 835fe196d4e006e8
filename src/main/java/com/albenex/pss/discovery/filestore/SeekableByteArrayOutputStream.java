/*
 * An in-memory byte buffer that can be written both as an OutputStream and as a seekable channel,
 * sharing one position and one logical length. Writes land at the current position, overwriting
 * existing bytes and extending the length only when they run past it, so seeking back and
 * rewriting patches data in place. The backing array grows on demand and may be larger than the
 * length; toByteArray trims it.
 */
package com.albenex.pss.discovery.filestore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import pss.org.bouncycastle.util.Arrays;

public class SeekableByteArrayOutputStream extends OutputStream implements WritableByteChannel,SeekableByteChannel {

	/**
	 * Backing store; only the first len bytes are content, and the rest is spare capacity.
	 */
	private byte[] data;
	private boolean open;

	/**
	 * Both stay within int range, since the data sits in one array; position is kept between 0 and
	 * len.
	 */
	private int position;
	private int len;
	
	{
		data=new byte[1024];
		open=true;
	}
	
	@Override
	public boolean isOpen() {
		return open;
	}

	public byte[] toByteArray() {
		// When the array is exactly full, the backing array itself is returned, not a copy.
		return data.length==len?data:Arrays.copyOf(data, len);
	}
	
	@Override
	public void close() {
		open=false;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		checkChannelOpen();
		// Reads stop at len, not at the array's capacity, so spare bytes are never returned; at
		// the end this reads 0 bytes.
		int toRead=Math.min(len-position,dst.remaining());
		dst.put(data, position, toRead);
		position+=toRead;
		return toRead;
	}

	@Override
	public long position() throws IOException {
		return position;
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException {		
		checkChannelOpen();
		
		// Seeking past the end is refused, so gaps can't be created; writes extend only from the
		// end.
		if(newPosition<0||newPosition>len)
			throw new IllegalArgumentException("position "+newPosition+" out of range 0-"+len);
		
		position=(int)newPosition;
		return this;
	}

	@Override
	public long size() {
		return len;
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException {		
		if(size<0||size>len)
			throw new IllegalArgumentException("size "+size+" out of range 0-"+len);
		
		len=(int)size;
		// Pulls the position back if it now lies beyond the new end.
		position=Math.min(position, len);
		
		return this;
	}

	// direct base channel methods
	
	@Override
	public int write(ByteBuffer src) throws IOException {
		int toWrite=src.remaining();
		ensureCapacity(position+toWrite);
		src.get(data, position, toWrite);
		position+=toWrite;
		
		// if we wrote within the file bounds, do not extend, else extend len to new position
		len=Math.max(position,len);
		
		return toWrite;
	}
	
	// stream write methods
	
	@Override
	public void write(int b) throws IOException {
		ensureCapacity(position+1);
		data[position++]=(byte)b;
		len=Math.max(position,len);
	}	
	
	@Override
	public void write(byte[] b,int off,int len) throws IOException {		
		ensureCapacity(position+len);
		System.arraycopy(b, off, data, position, len);
		position+=len;
		// The parameter len shadows the field, hence this.len for the stored length.
		this.len=Math.max(position,this.len);
	}	

	private void checkChannelOpen() throws ClosedChannelException {
		if(!open)
			throw new ClosedChannelException();
	}
		
    private void ensureCapacity(int size) {
        if (data.length < size) {
        	// Growth at least doubles: with 1024 bytes, a need for 1500 gives 2048, while a need
        	// for 5000 gives exactly 5000.
        	data=Arrays.copyOf(data,Math.max(size,data.length<<1));
        }
    }

}
