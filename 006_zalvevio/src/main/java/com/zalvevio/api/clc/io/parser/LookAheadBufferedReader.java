package com.zalvevio.api.clc.io.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Like a BufferedReader, but provides access to
 * the next line if a previous line is read but
 * not consumed.
 *
 */
public class LookAheadBufferedReader extends BufferedReader {

  /**
   * Holds the line the next readLine will return, or null once the stream is exhausted.
   */
  private String lookAheadLine;

  /** Creates a buffering character-input stream that uses a default-sized input buffer.
   *
   * @param in  A Reader
   */
  public LookAheadBufferedReader(Reader in) throws IOException {
    super(in);
    // Reads the first line eagerly, so construction may block and may throw IOException.
    lookAheadLine = super.readLine();
  }
  
  /** Creates a buffering character-input stream that uses an input buffer of
   *  the specified size.
   *
   * @param in
   * A Reader
   * @param sz
   * Input-buffer size
   *
   * @exception IllegalArgumentException
   * If sz is <= 0
   */
  public LookAheadBufferedReader(Reader in, int sz) throws IOException {
    super(in, sz);
    lookAheadLine = super.readLine();
  }
  
  /**
   * Returns the held line and refills from the stream, which therefore always stays one line
   * ahead.
   */
  public String readLine() throws IOException {
    String tmp = lookAheadLine;
    lookAheadLine = super.readLine();
    return tmp;
  }

  public String getLookAheadLine() {
    return lookAheadLine;
  }
}
