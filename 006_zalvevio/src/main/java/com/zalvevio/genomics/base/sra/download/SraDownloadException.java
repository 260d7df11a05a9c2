/*
 * Checked exception for SRA download failures, created from a message or by wrapping another
 * exception.
 */
package com.zalvevio.genomics.base.sra.download;

public final class SraDownloadException
 extends Exception {
  private static final long serialVersionUID = 7223379550739651978L;
    
  public SraDownloadException(final Exception ex) {
    super(ex);
  }
    
  public SraDownloadException(final String msg) {
    super(msg);
  }
}
