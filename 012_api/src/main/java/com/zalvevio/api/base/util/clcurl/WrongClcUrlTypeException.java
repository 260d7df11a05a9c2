package com.zalvevio.api.base.util.clcurl;

/**
 * Exception indicating a wrongly typed CLC URL.
 * 
 */
public class WrongClcUrlTypeException extends RuntimeException {

	/**
	 * Unchecked, so the castTo helpers need no try blocks; the fixed UID keeps serialized forms
	 * compatible.
	 */
	private static final long serialVersionUID = -4346629986599448340L;

	/**
	 * Constructor creating an WrongClcUrlTypeException with a message explaining the error.
	 * @param msg the message explaining this exception instance.
	 */
	public WrongClcUrlTypeException(String msg) {
		super(msg);
	}
}
