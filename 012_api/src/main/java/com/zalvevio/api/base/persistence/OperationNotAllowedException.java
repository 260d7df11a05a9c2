package com.zalvevio.api.base.persistence;

/** Thrown to signal that an operation was denied because of permission issues. */

public class OperationNotAllowedException extends PersistenceException {

    /**
     * Fixed so serialized instances stay compatible as the class changes.
     */
    private static final long serialVersionUID = 8779876482474083928L;

    public OperationNotAllowedException(String message) {
        super(message);
    }

	public OperationNotAllowedException(String message, Throwable causedBy) {
		super(message, causedBy);
	}

}
