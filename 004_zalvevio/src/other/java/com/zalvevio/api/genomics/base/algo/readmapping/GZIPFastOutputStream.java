package com.zalvevio.api.genomics.base.algo.readmapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * A GZIPOutputStream which uses the Huffman-only compression strategy for speed.
 */
public class GZIPFastOutputStream extends GZIPOutputStream {
  public GZIPFastOutputStream( OutputStream out) throws IOException {
    super( out, 8192);
    // Uses an 8192-byte buffer. Huffman-only skips match searching, trading compression ratio for
    // speed.
    def.setStrategy( Deflater.HUFFMAN_ONLY);
  }
}
