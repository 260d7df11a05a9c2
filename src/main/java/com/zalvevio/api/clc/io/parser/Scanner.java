package com.zalvevio.api.clc.io.parser;

import java.io.IOException;

/**
 * Reads a text as a sequence of tokens.
 */
public interface Scanner 
{
    /**
     * @return the next token; at the end of the input an EOF token, again and again
     */
    Token nextToken() throws IOException;

    /**
     * @return the next token, without consuming it
     */
    Token peekNextToken() throws IOException;

    /**
     * @return the next identifier token, skipping anything else, or the EOF token
     */
    Token nextIdToken() throws IOException;

    /**
     * @return the number of the line being read
     */
    int getLineNumber();

    /**
     * Skips the rest of the current line.
     */
    void skipLine() throws IOException;
}
