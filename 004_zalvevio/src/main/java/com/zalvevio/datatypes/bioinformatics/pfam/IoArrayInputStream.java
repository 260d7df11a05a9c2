/*
 * Streams the bytes of an IoArray.Byte through a session opened at construction. A cursor that
 * read, skip, mark and reset move runs over the length captured at that time, and close releases
 * the session.
 */
package com.zalvevio.datatypes.bioinformatics.pfam;

import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.io.IOException;
import java.io.InputStream;

public final class IoArrayInputStream extends InputStream
{

	private IoArray.Session.Byte session;

	private int position;

	private int mark;

	private int length;

	public IoArrayInputStream(final IoArray.Byte array)
	{
		this.session = array.createSession();
		this.position = 0;
		this.mark = 0;
		this.length = array.length();
	}

	@Override
	public synchronized int read()
	{
		// Masking with 0xFF maps a stored byte to 0..255, so a stored -1 is not mistaken for end
		// of stream.
		return (position >= length) ? -1 : session.get(position++) & 0xFF;
	}

	@Override
	public synchronized int read(final byte[] b, final int off, final int len)
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		if ((off < 0) || (len < 0) || (len > (b.length - off)))
		{
			throw new IndexOutOfBoundsException();
		}
		// At the end this returns -1 even when len is 0; before the end, a len of 0 returns 0.
		if (position >= length)
		{
			return -1;
		}
		final int availableBytes = length - position;
		final int bytesToRead = len > availableBytes ? availableBytes : len;
		if (bytesToRead <= 0)
		{
			return 0;
		}
		session.arrayCopy(position, b, off, bytesToRead);
		position += bytesToRead;
		return bytesToRead;
	}

	@Override
	public synchronized long skip(final long n)
	{
		final long availableBytes = length - position;
		// Clamps n to 0..remaining: with length 10 and position 8, skip(5) moves 2 and a negative
		// n moves 0.
		final long skippedBytes = n < availableBytes ? n < 0 ? 0 : n : availableBytes;
		position += skippedBytes;
		return skippedBytes;
	}

	@Override
	public synchronized int available()
	{
		return length - position;
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public synchronized void mark(final int readAheadLimit)
	{
		// readAheadLimit is ignored. Because mark starts at 0, reset without a prior mark rewinds
		// to the start.
		mark = position;
	}

	@Override
	public synchronized void reset()
	{
		position = mark;
	}

	@Override
	public void close() throws IOException
	{
		session.close();
	}

}
