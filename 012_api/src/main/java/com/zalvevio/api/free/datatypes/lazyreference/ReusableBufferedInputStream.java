package com.zalvevio.api.free.datatypes.lazyreference;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream that uses a given byte buffer, so buffers can be
 * recycled instead of allocated for every stream.
 *
 */
public final class ReusableBufferedInputStream extends BufferedInputStream {

    public ReusableBufferedInputStream(InputStream in, byte[] buf) {
        super(in);
        // Replaces the buffer that super allocated. The array must not back another open stream.
        this.buf = buf;
    }



}
