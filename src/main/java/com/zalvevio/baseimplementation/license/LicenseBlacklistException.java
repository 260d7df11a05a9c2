package com.zalvevio.baseimplementation.license;

/**
 * Signals that a license has been disabled. Carries the disabled license.
 */
public class LicenseBlacklistException extends Exception {

	private static final long serialVersionUID = 1L;

	private final License license;

	/**
	 * @param license the disabled license.
	 */
	public LicenseBlacklistException(License license) {
		super("License disabled: " + license.getId());
		this.license = license;
	}

	public License getLicense() {
		return license;
	}
}
