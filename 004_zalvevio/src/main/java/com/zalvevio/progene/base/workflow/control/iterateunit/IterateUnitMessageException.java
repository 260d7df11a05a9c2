package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * Indicates a problem with the settings of the iterate unit.
 * 
 * The message should be readable for the user.
 */
public class IterateUnitMessageException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * There is only a message constructor, so no cause can be attached.
   */
  public IterateUnitMessageException(String message) {
    super(message);
  }

}
