package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

/**
 * Exception thrown when it is tried to read a packed file entry, which has not
 * yet been added to the file.
 * 
 */

public class NoSuchPackedFileEntryException extends IOException
{

  private static final long serialVersionUID = 1L;

  /**
   * As an IOException, it is caught by any handler for general read failures.
   */
  public NoSuchPackedFileEntryException(String message)
  {
    super(message);
  }

}
