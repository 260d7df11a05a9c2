/*
 * Unchecked exception for metadata errors, built from a message alone or from a message with a
 * cause.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

public class MetadataException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MetadataException(String message) {
    super(message);
  }

  public MetadataException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
