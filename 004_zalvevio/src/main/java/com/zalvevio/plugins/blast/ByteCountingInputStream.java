/*
 * Buffers an input stream and keeps a running total of the bytes handed out by its read calls,
 * which a caller can poll at any time through getByteCount.
 */
package com.zalvevio.plugins.blast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteCountingInputStream extends BufferedInputStream {

    public ByteCountingInputStream(InputStream in) throws IOException {
        super(in);
        this.byteCount = 0;
    }

    private long byteCount = 0;

    public long getByteCount() {
        return byteCount;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // read returns -1 at end of stream, so only a non-negative value counts as one byte.
        if (b >= 0) {
            byteCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] bts) throws IOException {
        int bytesRead = super.read(bts);
        // A -1 at end of stream, or a 0, leaves the total unchanged.
        if (bytesRead > 0) {
            byteCount += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] bts, int off, int len) throws IOException {
        int bytesRead = super.read(bts, off, len);
        if (bytesRead > 0) {
            byteCount += bytesRead;
        }
        return bytesRead;
    }

}
