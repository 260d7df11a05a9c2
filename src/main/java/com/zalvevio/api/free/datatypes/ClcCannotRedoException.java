package com.zalvevio.api.free.datatypes;

import javax.swing.undo.CannotRedoException;

/**
 * Thrown when an edit may not be redone, e.g. because the permissions on its object deny it.
 */
public class ClcCannotRedoException extends CannotRedoException {

	private static final long serialVersionUID = 1L;

	private final String reason;

	/**
	 * @param reason
	 *          why the redo is not allowed, as shown to the user
	 */
	public ClcCannotRedoException(String reason) {
		this.reason = reason;
	}

	@Override
	public String getMessage() {
		return reason;
	}
}
