/*
 * A GZIP output stream whose deflater is set to compression level 3, with a buffer size chosen by
 * the caller.
 */
package com.zalvevio.base.algo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

final class FastGzipOutputStream extends GZIPOutputStream {

    FastGzipOutputStream(final OutputStream out, final int size) throws IOException {
        super(out, size);
        this.def.setLevel(3);
    }
}
