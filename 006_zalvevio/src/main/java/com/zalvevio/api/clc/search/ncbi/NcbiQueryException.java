/*
 * Checked exception for failed NCBI queries; each constructor passes its message, its cause or
 * both unchanged to Exception.
 */
package com.zalvevio.api.clc.search.ncbi;

public class NcbiQueryException extends Exception {

  /**
   * Read by subclasses so their messages can point users to API key setup.
   */
  protected static final String API_KEY_INTRO_URL = "https://ncbiinsights.ncbi.nlm.nih.gov/2017/11/02/new-api-keys-for-the-e-utilities/";

  private static final long serialVersionUID = 4132229328720127249L;

  public NcbiQueryException(String message, Throwable cause) {
    super(message, cause);
  }

  public NcbiQueryException(String message) {
    super(message);
  }

  public NcbiQueryException(Throwable cause) {
    super(cause);
  }

}
