/*
 * Wraps a reader with one line of look-ahead: peekLine reads and caches the next line without
 * consuming it, and readLine returns the cached line before reading further.
 */
package com.zalvevio.api.clc.io.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ClcBufferedReader {

    private final BufferedReader br;
    /**
     * Starts at 1 and grows by one on each readLine call, whether the line came from the cache or
     * the reader; peeking never changes it.
     */
    private int currentLineNum = 1;
    private String peek = null;

    public ClcBufferedReader(Reader reader) {
        br = new BufferedReader(reader);
    }

    public String readLine() throws IOException {
        String res = peek != null ? peek : br.readLine();
        peek = null;
        currentLineNum++;
        return res;

    }

    public String peekLine() throws IOException {

        if (peek == null) {
            peek = br.readLine();
        }

        return peek;
    }

    public int getCurrentLineNum() {
        return currentLineNum;
    }

    public void close() throws IOException {
        br.close();
    }

}
