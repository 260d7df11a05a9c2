/*
 * Checked exception for object loading failures, built from a message, a cause or both.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class ClcObjectLoaderException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ClcObjectLoaderException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ClcObjectLoaderException(String message)
  {
    super(message);
  }

  public ClcObjectLoaderException(Throwable cause)
  {
    super(cause);
  }
}
