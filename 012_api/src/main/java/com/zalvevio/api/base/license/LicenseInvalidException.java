package com.zalvevio.api.base.license;

/**
 * Indicates that the license is not valid.
 */
public class LicenseInvalidException extends Exception {
	private static final long serialVersionUID = -1911279946131239874L;

	/**
	 * Carries only a message, with no cause and no failure reason.
	 */
	public LicenseInvalidException(String message) {
		super(message);
	}
}
