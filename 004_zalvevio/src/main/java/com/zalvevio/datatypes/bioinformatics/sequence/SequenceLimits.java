/*
 * Two public integer constants, 25000 and 20, shared across the package.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

public final class SequenceLimits {

  public static final int sizeLimit = 25000;
  public static final int countLimit = 20;

}
