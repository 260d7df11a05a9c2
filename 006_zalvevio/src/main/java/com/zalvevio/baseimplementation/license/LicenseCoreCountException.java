package com.zalvevio.baseimplementation.license;

/**
 * Signals a license problem related to the CPU core count.
 */
public class LicenseCoreCountException
		extends Exception
{
	/**
	 * Has no message or fields; the type alone signals the core-count problem.
	 */
	private static final long serialVersionUID = 3327897196952545271L;
}
