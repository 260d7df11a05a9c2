/*
 * Exception type for immune repertoire runs; each constructor passes its message, cause or both
 * unchanged to ImmuneRepertoireException.
 */
package com.zalvevio.api.genomics.base.immune;

public class ImmuneRepertoireUserException extends ImmuneRepertoireException {
	
	private static final long serialVersionUID = 1L;
	
	public ImmuneRepertoireUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImmuneRepertoireUserException(String message) {
        super(message);
	}
	
	public ImmuneRepertoireUserException(Throwable cause) {
        super(cause);
	}

}
