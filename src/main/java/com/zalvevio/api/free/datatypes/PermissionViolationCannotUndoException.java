package com.zalvevio.api.free.datatypes;

import javax.swing.undo.CannotUndoException;

/**
 * Thrown when an edit may not be undone because the permissions on its object deny it.
 */
public class PermissionViolationCannotUndoException extends CannotUndoException {

	private static final long serialVersionUID = 1L;

	private final String reason;

	/**
	 * @param reason
	 *          why the undo is not allowed, as shown to the user
	 */
	public PermissionViolationCannotUndoException(String reason) {
		this.reason = reason;
	}

	@Override
	public String getMessage() {
		return reason;
	}
}
