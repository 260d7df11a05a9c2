/*
 * Checked exception for failures in setting up attribute grouping, for example when no getter has
 * the requested attribute name.
 */
package com.zalvevio.main.base.algo.sequence.split;

public class SequenceByAttributeGrouperException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SequenceByAttributeGrouperException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public SequenceByAttributeGrouperException(String message)
  {
    super(message);
  }

} // end class SequenceByAttributeGrouperException
