/*
 * A MetadataException subclass with the same two constructors, letting callers catch constraint
 * violations apart from other MetadataException cases.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

public class MetadataConstraintViolationException extends MetadataException {
  private static final long serialVersionUID = 1L;
  
  public MetadataConstraintViolationException(String message) {
    super(message);
  }
  
  public MetadataConstraintViolationException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
