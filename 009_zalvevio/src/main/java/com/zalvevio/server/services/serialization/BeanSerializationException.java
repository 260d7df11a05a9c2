package com.zalvevio.server.services.serialization;

/**
 * Exception indicating a failure during (de)serialization. The exceptions should
 * have a useful description. If it is caused by some internal Exception, then this may be wrapped.
 *
 */
public class BeanSerializationException extends Exception {
  private static final long serialVersionUID = 8822993331178493444L;

  /**
   * Instantiates a new bean serialization exception.
   *
   * @param msg
   *          the error message
   */
  public BeanSerializationException(String msg) {
    super(msg);
  }

  /**
   * Instantiates a new bean serialization exception.
   *
   * @param msg
   *          the error message
   * @param e
   *          the internal exception, which caused the root failure
   */
  public BeanSerializationException(String msg, Exception e) {
    super(msg, e);
  }
}
