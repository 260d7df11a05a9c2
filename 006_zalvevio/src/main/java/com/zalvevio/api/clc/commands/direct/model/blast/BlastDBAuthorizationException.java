/*
 * Checked exception for BLAST database authorization failures; as a subclass of
 * IllegalBlastDbLocation, any handler for that type also catches it.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastDBAuthorizationException extends IllegalBlastDbLocation {

	private static final long serialVersionUID = -567950021760051001L;

	public BlastDBAuthorizationException(String message) {
		super(message);
	}

	public BlastDBAuthorizationException(Throwable cause) {
		super(cause);
	}

	public BlastDBAuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
