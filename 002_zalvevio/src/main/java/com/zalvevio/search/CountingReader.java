/*
 * Reads characters from a byte stream, and after each bulk read adds the value that read returned
 * to the charsRead field of the SwissProtTools instance given at construction.
 */
package com.zalvevio.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class CountingReader extends InputStreamReader {
    final SwissProtTools owner;
    CountingReader(SwissProtTools owner, InputStream stream) {
        super(stream);
        this.owner = owner;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int read = super.read(cbuf, off, len);
        // The owner's counter is a plain field updated without synchronization.
        owner.charsRead += read;
        return read;
    }
}
