/*
 * Unchecked exception derived from PersistenceExceptionUnchecked; its three constructors forward a
 * message, a cause, or both to the superclass unchanged.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

public class OutOfDiskSpaceException extends PersistenceExceptionUnchecked {

  private static final long serialVersionUID = 7155259640843998346L;

  public OutOfDiskSpaceException(String msg, Throwable cause) {
    super(msg, cause);
  }
  
  public OutOfDiskSpaceException(String msg) {
    super(msg);
  }
  
  public OutOfDiskSpaceException(Throwable cause) {
    super(cause);
  }

}
