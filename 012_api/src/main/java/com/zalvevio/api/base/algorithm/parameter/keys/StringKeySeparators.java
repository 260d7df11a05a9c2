package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * The characters used to split one String key value into several values.
 */
public class StringKeySeparators {
  
  /** A separator to use for indicating that there is no separator.*/
  public static final char NO_SEPARATOR = 0;

  /** A newline as separator. */
  public static final char NEWLINE = '\n';

  /**
   * A comma used to separate values of a String key. 
   */
  public static final char COMMA = ',';
}
