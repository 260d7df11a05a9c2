package com.zalvevio.api.base.algorithm;

/**
 * Represents an exception in a connected channel. This is thrown by the data
 * providers of InputChannels when the underlying data source throws an
 * exception. When these are encountered they can be dealt with in an appropriate
 * way by workflow mechanics
 * 
 * 
 */
public class ChannelException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception to wrap a more interesting exception.
   *
   * @param e A more interesting exception
   */
  public ChannelException(AlgoException e) {
    // Unchecked, so a checked exception can pass through methods that cannot declare it, such as
    // Source.get in Channels.
    super(e);
  }

  /**
   * Creates an exception to wrap a more interesting exception.
   *
   * @param e A more interesting exception
   */
  public ChannelException(InterruptedException e) {
    super(e);
  }

  /**
   * throws the cause of this exception.
   * 
   * @throws AlgoException an exception during workflow execution
   * @throws InterruptedException an interrupted signal
   */
  public void rethrow() throws AlgoException, InterruptedException {
    // Throws the wrapped exception with its original type; with a null cause it returns without
    // throwing.
    if (getCause() instanceof AlgoException) {
      throw (AlgoException) getCause();
    } else if (getCause() instanceof InterruptedException) {
      throw (InterruptedException) getCause();
    }
    // should never happen. Just make it explicit
  }
}
