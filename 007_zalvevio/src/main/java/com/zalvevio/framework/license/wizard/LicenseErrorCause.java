package com.zalvevio.framework.license.wizard;

/**
 * Know causes for problems with the offered licenses.
 */
public enum LicenseErrorCause {
	/**
	 * Cause is that the version of the software isn't supported by any of the offered products.
	 */
	INVALID_VERSION;
}
