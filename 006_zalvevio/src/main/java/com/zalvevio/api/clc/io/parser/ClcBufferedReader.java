package com.zalvevio.api.clc.io.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This class enables the user to read part of a file and inspect the next line before calling readLine();
 *
 */
public class ClcBufferedReader {
	
	/**
	 * Wraps a reader so one line can be looked at ahead; a peeked line is returned by the next
	 * readLine.
	 */
	private final BufferedReader br;
	private int currentLineNum = 1;
	private String peek = null;
	
	public ClcBufferedReader(Reader in) {
		this.br = new BufferedReader(in);
	}
	
	/**
	 * @return the next line, which could be already peeked on.
	 * @throws IOException
	 */
	public String readLine() throws IOException {
		String line = null;
		if (peek != null) {
			line = peek;
		} else {
			line = br.readLine();
		}
		peek = null;
		// The counter grows on every readLine, including one that returns null at end of input.
		currentLineNum++;
		return line;
	}
	/**
	 * @return the next line without increasing the currentLineNum
	 * @throws IOException
	 */
	public String peekLine() throws IOException {
		// A peek that hits end of input caches nothing, so both the next peek and the next
		// readLine query the reader again.
		if (peek == null) {
			peek = br.readLine();
		}
		return peek;
	}
	
	/** @return The current line position of the reader.*/
	public int getCurrentLineNum() {
		return currentLineNum;
	}
	/** Closes the reader */
	public void close() throws IOException {
		br.close();
	}
}
