package com.zalvevio.api.genomics.base.algo.ngsimport;

/**
 * getLookAheadLine shows what the next readLine() will return, without consuming it.
 */
public interface LookAheadLineReader extends LineReader {

    /**
     * Return the next line - without advancing
     * @return the subsequent line
     */
    String getLookAheadLine();
}
