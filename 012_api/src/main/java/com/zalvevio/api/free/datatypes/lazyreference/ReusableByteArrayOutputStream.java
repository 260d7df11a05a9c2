/*
 * Byte output stream that writes into a caller-supplied array instead of allocating its own.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import java.io.ByteArrayOutputStream;

/**
 * Resource friendly ByteArrayOutputStream.
 */
public final class ReusableByteArrayOutputStream extends ByteArrayOutputStream {
    public ReusableByteArrayOutputStream(byte[] buf) {
        // Replaces the inherited buffer; writes start at index zero and grow past its length by
        // copying.
        this.buf = buf;
    }    
}
