/*
 * Wraps an input stream in a buffered stream that counts the bytes actually returned to callers.
 * Progress can be read at any time through getTotalRead.
 */
package com.zalvevio.plugins.blast.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BufferedInputStreamMonitored extends BufferedInputStream {

    public BufferedInputStreamMonitored(InputStream in) throws IOException {
        super(in);
    }
    /**
     * Counts only bytes handed out by the read methods, not bytes the buffer has fetched ahead
     * from the wrapped stream.
     */
    private long totalRead = 0;

    public long getTotalRead() {
        return totalRead;
    }

    @Override
    public int read() throws IOException {
        int res = super.read();
        // End of stream returns -1, which is not counted.
        if (res >= 0) {
            totalRead++;
        }
        return res;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Counting is done by read(byte[], int, int)
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int res = super.read(buf, off, len);
        // A result of -1 at end of stream, or 0 when len is 0, leaves the total unchanged.
        if (res > 0) {
            totalRead += res;
        }
        return res;
    }

}
