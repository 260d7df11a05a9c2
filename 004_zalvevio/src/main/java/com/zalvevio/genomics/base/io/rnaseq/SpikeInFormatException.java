/*
 * Checked exception with a plain message, caught by the import algorithm alongside IOException.
 */
package com.zalvevio.genomics.base.io.rnaseq;

final class SpikeInFormatException extends Exception {

  private static final long serialVersionUID = 3501252229882204938L;

  public SpikeInFormatException(final String infoMessage) {
    super(infoMessage);
  }
}
