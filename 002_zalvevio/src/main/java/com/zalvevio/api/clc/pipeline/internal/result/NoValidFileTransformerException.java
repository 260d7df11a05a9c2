/*
 * A checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

public class NoValidFileTransformerException extends Exception {

	private static final long serialVersionUID = 1000335135728437724L;

	public NoValidFileTransformerException(String message) {
		super(message);
	}

	public NoValidFileTransformerException(String message, Throwable cause) {
		super(message, cause);
	}

}
