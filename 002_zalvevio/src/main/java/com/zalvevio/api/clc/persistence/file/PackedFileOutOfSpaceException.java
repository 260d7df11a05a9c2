package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

/**
 * Exception thrown when it is tried to write too much data
 * to a {@code PackedFile}.
 */

public class PackedFileOutOfSpaceException extends IOException
{
  private static final long serialVersionUID = 441429559315310403L;

  /**
   * No-args ctor.
   */
  public PackedFileOutOfSpaceException()
  {
    // The message is fixed, so callers tell this case apart from other write failures by the
    // exception type.
    super("Too much data written to packed file");
  }
}
