/*
 * Checked exception that FastqWriter's length check throws when a sequence is too long;
 * constructors forward message and cause to Exception.
 */
package com.zalvevio.api.clc.io.parser;

public class FastqWriterException extends Exception {

  private static final long serialVersionUID = 1L;

  public FastqWriterException(String message, Throwable cause) {
    super(message, cause);
  }

  public FastqWriterException(String message) {
    super(message);
  }

  public FastqWriterException(Throwable cause) {
    super(cause);
  }

}
