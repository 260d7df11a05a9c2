/*
 * Reads fixed-size binary fields from an InputStream and throws an IOException when the stream
 * ends early. The static helpers need no byte order. Number reads go through readNumber, which is
 * implemented only by the BIG_ENDIAN and LITTLE_ENDIAN instances, because the private constructor
 * allows no other subclasses.
 */
package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for reading binary data from a stream.
 */
public abstract class InputStreamUtils
{

	private InputStreamUtils()
	{
	}

	protected abstract long readNumber(InputStream is, int bytes) throws IOException;

	public short readTwoByteShort(InputStream is) throws IOException
	{
		// The cast keeps the low 16 bits, so bytes 0xFF 0xFF read as -1 rather than 65535.
		return (short) readNumber(is, 2);
	}

	public int readFourByteInt(InputStream is) throws IOException
	{
		return (int) readNumber(is, 4);
	}

	public long readEightByteLong(InputStream is) throws IOException
	{
		return readNumber(is, 8);
	}

	public static byte[] readBytes(InputStream is, int length) throws IOException
	{
		int offset = 0;
		byte[] b = new byte[length];
		for (;;)
		{
			if (offset >= length) break;
			// read may return fewer bytes than asked for, so the loop goes on until length bytes
			// are filled; a length of 0 returns an empty array without reading.
			int read = is.read(b, offset, length - offset);
			if (read == EOF)
			{
				throwUnexpectedEndOfFile();
			}
			else
			{
				offset += read;
			}
		}
		return b;
	}

	public static String readString(InputStream is, int length) throws IOException
	{
		int offset = 0;
		byte[] b = new byte[length];
		for (;;)
		{
			if (offset >= length) break;
			int read = is.read(b, offset, length - offset);

			if (read == EOF)
			{
				throwUnexpectedEndOfFile();
			}
			else
			{
				offset += read;
			}
		}
		// The bytes are decoded with the platform default charset.
		return new String(b);
	}

	public static void skipBytes(InputStream is, long skip) throws IOException
	{
		if (skip < 0)
			throw new IllegalArgumentException("Skip should be a positive number");

		long offset = 0;
		for (;;)
		{
			if (offset >= skip) break;
			long skipped = is.skip(skip - offset);
			// A skip that makes no progress is reported as a premature end of stream instead of
			// being retried; a skip of 0 returns at once.
			if (skipped <= 0)
			{
				throwUnexpectedEndOfFile();
			}
			else
			{
				offset += skipped;
			}
		}
	}

	public static byte readByte(InputStream is) throws IOException
	{
		int b = is.read();
		if (b == EOF)
			throwUnexpectedEndOfFile();
		// The value here is always in 0..255, so the cast turns 128..255 into negative bytes.
		return (byte) b;
	}

	private static final int EOF = -1;

	public static final InputStreamUtils BIG_ENDIAN = new InputStreamUtils()
	{

		@Override
		protected long readNumber(InputStream is, int bytes) throws IOException
		{
			long n = 0;
			for (int i = 0; i < bytes; i++)
			{
				long c = is.read();
				if (c == EOF)
					throwUnexpectedEndOfFile();
				// The earliest byte is the most significant: the bytes 0x01, 0x02 with bytes=2
				// give 0x0100 | 0x02 = 258.
				n |= (c << (8 * (bytes - 1 - i)));
			}
			return n;
		}
	};

	public static final InputStreamUtils LITTLE_ENDIAN = new InputStreamUtils()
	{

		@Override
		protected long readNumber(InputStream is, int bytes) throws IOException
		{
			long number = 0;
			for (int b = 0; b < bytes; b++)
			{
				long n = is.read();
				if (n == EOF)
					throwUnexpectedEndOfFile();
				// The earliest byte is the least significant: the same bytes 0x01, 0x02 give 0x01
				// | 0x0200 = 513.
				n = n << (8 * b);
				number |= n;
			}
			return number;
		}
	};

	private static void throwUnexpectedEndOfFile() throws IOException
	{
		throw new IOException("Read error: premature end of stream");
	}

}
