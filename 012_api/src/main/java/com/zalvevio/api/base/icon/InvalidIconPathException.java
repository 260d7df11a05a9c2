/*
 * Checked exception thrown by IconLoader.validateLookup when an icon path differs from the real
 * file only in letter case.
 */
package com.zalvevio.api.base.icon;

public class InvalidIconPathException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidIconPathException(String message) {
		super(message);
	}
}
