package com.zalvevio.api.base.test;

/**
 * The result of a test: its kind and a message.
 */
public interface TPResultType {

	String getMessage();

	/**
	 * @return a short description of the kind of result.
	 */
	String getTypeDesc();

}
