package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * A LineNumberReader with a fixed maximum width for a line, that can appropriate cope with lines 
 * with length &gt;= the width.
 * <p>
 * <code>read()</code>, <code>mark()</code>, <code>reset()</code>, <code>skip()*</code>,
 * <code>setLineNumber()</code> and <code>getLineNumber()</code> should <b>NOT</b>
 * be used.
 * </p>
 * 
 *
 */
public class BoundedReader extends LineNumberReader {

	private final char[] buffer;
	private boolean isPartialLine;

	/**
	 * Creates a BoundedReader from <code>in</code> with <code>lineBound</code> as
	 * the max width of a line.
	 * @param in the stream to read the lines from
	 * @param lineBound maximum width of a line
	 * @throws IllegalArgumentException iff lineBound &le; 0
	 */
	public BoundedReader(Reader in, int lineBound) {
		// The LineNumberReader buffer is given the same size as the line bound.
		super(in, lineBound);
		if (lineBound <= 0) {
			throw new IllegalArgumentException("lineBound must be positive");
		}
		buffer = new char[lineBound];
	}

	/**
	 * Returns whether the last returned String was a partial line
	 * @return whether the last returned String was a partial line
	 */
	public boolean isPartialLine() {
		synchronized(lock) {
			return isPartialLine;
		}
	}
	
	/**
	 * Reads a line of text.  A line is considered to be terminated by any one
	 * of a line feed ('\n') or the end of the file.
	 *
	 * @return  A String containing the contents of the line, not including
	 *          any line-termination characters, or null if the end of the
	 *          stream has been reached
	 */
	public String readBoundedLine() throws IOException {
		synchronized(lock) {
			int count;
			int c = 0;
			// At most lineBound characters are read per call. LineNumberReader.read maps "\r" and
			// "\r\n" to '\n', so all three end a line, and the '\n' is never stored.
			for (count = 0; count < buffer.length; ++count) {
				c = read();
				if (c < 0) {
					break;
				} else if (c == '\n') {
					break;
				} else if (true) {
					buffer[count] = (char)c;
					continue;
				}
			}
			// After a full-width chunk at end of stream, "" is returned once to close the partial
			// line. With a bound of 3, "abc" gives "abc" (partial), then "", then null.
			if (isPartialLine && count == 0 && c < 0) {
				isPartialLine = false;
				return "";
			} else {
				// A full buffer marks the line as partial; the rest of it, possibly empty, comes
				// from the next call.
				isPartialLine = (count == buffer.length);
				if (count == 0 && c < 0) {
					return null;
				} else {
					return new String(buffer, 0, count);
				}
			}
		}
	}
}
