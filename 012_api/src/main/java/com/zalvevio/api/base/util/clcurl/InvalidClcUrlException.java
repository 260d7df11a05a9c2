package com.zalvevio.api.base.util.clcurl;

/**
 * Exception indicating a URL that does not adhere to the CLC URL specification was created.
 * 
 */
public class InvalidClcUrlException extends Exception {

	/**
	 * Checked exception, so every caller of createClcUrl must handle it; the fixed UID keeps
	 * serialized forms compatible.
	 */
	private static final long serialVersionUID = 1416385530430156385L;

	/**
	 * Constructor creating an empty InvalidClcUrlException.
	 */
	public InvalidClcUrlException() {
	}

	/**
	 * Constructor creating an InvalidClcUrlException with a message explaining the error.
	 * @param msg the message explaining this exception instance.
	 */
	public InvalidClcUrlException(String msg) {
		super(msg);
	}
}
