/*
 * Wraps a stream so reads, skips and resets report consumed bytes to an Activity as a progress
 * fraction, and each bulk read checks for a stop request.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityInputStream extends FilterInputStream
{
	private int size;
	private int bytesRead;
	private Activity activity;

	public ActivityInputStream(InputStream in, Activity activity)
	{
		super(in);

		try
		{
			// The total comes from available() once; if that throws, size becomes 0.
			size = in.available();
		}
		catch (IOException ex)
		{
			size = 0;
		}
		this.activity = activity;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		int read = in.read(b);

		if (read > 0)
		{
			bytesRead += read;
			// Example: 512 of 2048 bytes gives 0.25; the double cast prevents integer division.
			activity.setProgress(bytesRead / (double) size);
		}

		try
		{
			activity.checkStop();
		}
		catch (InterruptedException ex)
		{
			// Cancellation surfaces as an IOException, keeping the interruption as its cause.
			throw new IOException("User cancelled", ex);
		}

		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int read = in.read(b, off, len);

		if (read > 0)
		{
			bytesRead += read;
			activity.setProgress(bytesRead / (double) size);
		}

		try
		{
			activity.checkStop();
		}
		catch (InterruptedException ex)
		{
			throw new IOException("User cancelled", ex);
		}

		return read;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = in.skip(n);

		if (skipped > 0)
		{
			bytesRead += skipped;
			activity.setProgress(bytesRead / (double) size);
		}

		return skipped;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	@Override
	public synchronized void reset() throws IOException
	{
		in.reset();

		// Recomputed from what remains: size 1000 with 600 available gives 400.
		bytesRead = size - in.available();
		activity.setProgress(bytesRead / (double) size);
	}
}
