package com.zalvevio.api.free.datatypes.lazyreference;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered output stream that uses a given byte buffer, so buffers can be
 * recycled instead of allocated for every stream.
 *
 */
final class ReusableBufferedOutputStream extends BufferedOutputStream {

    public ReusableBufferedOutputStream(OutputStream out, byte[] buf) {
        super(out);
        // Replaces the buffer that super allocated. The array must not back another open stream.
        this.buf = buf;
    }


}
