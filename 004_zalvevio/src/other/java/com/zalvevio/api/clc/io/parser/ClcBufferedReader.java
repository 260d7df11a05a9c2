/*
 * Wraps a BufferedReader to allow one line of look-ahead and to count the lines read.
 */
package com.zalvevio.api.clc.io.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ClcBufferedReader {
    private final BufferedReader br;
    private int currentLineNum = 1;
    private String peek = null;

    public ClcBufferedReader(Reader reader) {
        br = new BufferedReader(reader);
    }

    public String readLine() throws IOException {
        String line = peek != null ? peek : br.readLine();
        peek = null;
        // The counter starts at 1 and rises only in readLine, not in peekLine, so after n reads it
        // holds n + 1.
        currentLineNum++;
        return line;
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
