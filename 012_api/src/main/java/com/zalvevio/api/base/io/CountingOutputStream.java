/*
 * Wraps another OutputStream and adds up the bytes passed to it through the write methods. close
 * is passed on.
 */
package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that counts the number of bytes written to it
 *
 */
public final class CountingOutputStream extends OutputStream {

	private final OutputStream os;
	private long counter;

	public CountingOutputStream(OutputStream os) {
		this.os = os;
	}

	public long getByteCount() {
		return counter;
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);
		// The count is raised only after the wrapped write returns, so bytes from a write that
		// throws are not counted.
		counter += 1;
	}

	@Override
	public void write(byte[] b) throws IOException {
		os.write(b);
		counter += b.length;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		os.write(b, off, len);
		counter += len;
	}

	@Override
	public void close() throws IOException {
		os.close();
	}
}
