/*
 * Passes every operation to a wrapped stream and counts the bytes handed out by its three read
 * methods; getBytesReadCount reports the total so far.
 */
package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and keeps track of how many bytes have been read.
 */
public final class MeasureableInputStream extends InputStream
{

	private InputStream src;
	// counter for bytes read
	private long bytesRead = 0;

	public MeasureableInputStream(InputStream in)
	{
		this.src = in;
	}

	@Override
	public int read() throws IOException
	{
		int value = src.read();
		if (value != -1)
			bytesRead += 1;
		return value;
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		int tmp = src.read(b);
		// End of stream (-1) and reads of zero bytes add nothing to the count.
		if (tmp > 0)
			bytesRead += tmp;
		return tmp;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		int tmp = src.read(b, off, len);
		if (tmp > 0)
			bytesRead += tmp;
		return tmp;
	}

	@Override
	public int available() throws IOException
	{
		return src.available();
	}

	@Override
	public void close() throws IOException
	{
		src.close();

	}

	@Override
	public boolean equals(Object obj)
	{
		return src.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return src.hashCode();
	}

	@Override
	public void mark(int readlimit)
	{
		src.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return src.markSupported();
	}

	@Override
	public void reset() throws IOException
	{
		src.reset();
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Skipped bytes are not counted, and reset does not roll the count back, so bytes read
		// again after a reset are counted twice.
		return src.skip(n);
	}

	@Override
	public String toString()
	{
		return src.toString();
	}

	public long getBytesReadCount()
	{
		return bytesRead;
	}
}
