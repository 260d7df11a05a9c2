/*
 * Checked exception raised by the BLAST database operations. It can carry a message, a cause or
 * both.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class IllegalBlastDbLocation extends Exception {
	private static final long serialVersionUID = -8626666162813830519L;
	/**
	 * Mutable shared flag; BlastIndexVO's hashCode, equals and toString read it, and toString can
	 * invert it.
	 */
	public static boolean traceEnabled;

	public IllegalBlastDbLocation(String message) {
		super(message);
	}

	public IllegalBlastDbLocation(Throwable cause) {
		super(cause);
	}

	public IllegalBlastDbLocation(String message, Throwable cause) {
		super(message, cause);
	}
}
