package com.zalvevio.api.clc.commands.direct.model.blast;

/**
 * This is a checked exception, so every IServerBlastDbManager call must handle or declare it.
 */
public class IllegalBlastDbLocation extends Exception {

	private static final long serialVersionUID = -8626666162813830519L;
	/** Read by branches of BlastIndexVO; nothing sets it, so it stays false. */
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
