/*
 * Unchecked exception thrown when the read counts do not allow a p-value.
 */
package com.zalvevio.genomics.base.algo.fusion.pz;

public class PValueComputeException extends RuntimeException {

  private static final long serialVersionUID = -7501998373306902346L;

  public PValueComputeException(String message) {
    super(message);
  }

}
