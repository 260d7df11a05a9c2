package com.zalvevio.api.genomics.base.algo.ngsimport;

import java.io.IOException;

/**
 * Implementations return null only at end of input, never for a line that was read.
 */
public interface LineReader {
    /**
     * Reads a line of text
     * @return the content of the line or {@code null} if the end of the file has been reached
     * @throws IOException if an error has occured while reading
     */
    String readLine() throws IOException;
}
