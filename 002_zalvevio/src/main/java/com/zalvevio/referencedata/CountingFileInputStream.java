/*
 * Reads a file like FileInputStream, but adds each bulk read's return value to a counter supplied
 * by the caller, so another thread can poll how many raw bytes have been consumed.
 */
package com.zalvevio.referencedata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final class CountingFileInputStream extends FileInputStream {

	final AtomicLong bytesRead;

	CountingFileInputStream(File file, AtomicLong bytesRead) throws FileNotFoundException {
		super(file);
		this.bytesRead = bytesRead;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		bytesRead.addAndGet(read);
		return read;
	}
	
}
