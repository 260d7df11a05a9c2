/*
 * Wraps another Reader and keeps a running count of characters read or skipped through it. Reads,
 * skips, mark and reset all run under the Reader lock, so the count moves with the stream
 * position; mark and reset save and restore the count together with the wrapped reader's position.
 */
package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A reader that counts how many characters has been read
 */
public class CountingReader extends Reader {

	private final Reader inner;
	/**
	 * -1 means no mark has been set, so reset leaves the count unchanged.
	 */
	private long mark = -1;
	private long charsRead = 0;

	public CountingReader(Reader inner) {
		this.inner = inner;
	}

	/**
	 * Get the number of characters read
	 * @return  The number of characters read
	 */
	public long getCharsRead() {
		synchronized(lock) {
			return charsRead;
		}
	}

	@Override
	public int read() throws IOException {
		synchronized(lock) {
			int result = inner.read();
			// End of stream returns -1, which is not counted.
			if (0 <= result) {
				++charsRead;
			}
			return result;
		}
	}

	@Override
	public int read(char[] cbuf) throws IOException {
		synchronized(lock) {
			int result = inner.read(cbuf);
			if (0 <= result) {
				charsRead += result;
			}
			return result;
		}
	}

	@Override
	public int read(CharBuffer target) throws IOException {
		synchronized(lock) {
			int result = inner.read(target);
			if (0 <= result) {
				charsRead += result;
			}
			return result;
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		synchronized(lock) {
			int result = inner.read(cbuf, off, len);
			if (0 <= result) {
				charsRead += result;
			}
			return result;
		}
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}

	@Override
	public long skip(long n) throws IOException {
		synchronized(lock) {
			// skip returns how many characters were actually skipped, and only that many are
			// added.
			long result = inner.skip(n);
			charsRead += result;
			return result;
		}
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		synchronized(lock) {
			inner.mark(readAheadLimit);
			// Saves the count at the marked position, so reset can rewind it. For example, marking
			// at 10 characters, reading 5 more and then resetting brings the count back to 10.
			mark = charsRead;
		}
	}

	@Override
	public void reset() throws IOException {
		synchronized(lock) {
			inner.reset();
			// The count is rewound only after the wrapped reset succeeds. If it throws, the count
			// is left unchanged.
			if (0 <= mark) {
				charsRead = mark;
				mark = 0;
			}

		}
	}

	@Override
	public boolean markSupported() {
		return inner.markSupported();
	}

	@Override
	public boolean ready() throws IOException {
		return inner.ready();
	}

	@Override
	public String toString() {
		return "CountingReader[" + inner + "]";
	}
}
