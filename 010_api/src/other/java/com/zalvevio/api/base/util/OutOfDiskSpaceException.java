package com.zalvevio.api.base.util;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

/**
 * Used to indicate that there is not enough disk space available for a storage operation.
 */
public class OutOfDiskSpaceException extends PersistenceExceptionUnchecked {

	private static final long serialVersionUID = 7155259640843998346L;

	public OutOfDiskSpaceException(String message, Throwable cause) {
		super(message, cause);
	}

	public OutOfDiskSpaceException(String message) {
		super(message);
	}

	public OutOfDiskSpaceException(Throwable cause) {
		super(cause);
	}

}
