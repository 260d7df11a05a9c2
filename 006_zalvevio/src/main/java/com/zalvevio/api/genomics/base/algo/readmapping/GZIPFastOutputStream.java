/*
 * Gzip stream with an 8192-byte buffer whose deflater uses Huffman coding only, skipping string
 * matching, trading compression ratio for speed.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class GZIPFastOutputStream extends GZIPOutputStream {

    public GZIPFastOutputStream(OutputStream out) throws IOException {
        super(out, 8192);
        def.setStrategy(Deflater.HUFFMAN_ONLY);
    }
}
