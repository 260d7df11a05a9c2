/*
 * Checked exception carrying a message and optionally a cause, so callers must declare or handle
 * it.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

/**
 * Signals that {@link ClonotypeReference}s are incompatible.
 *
 */
public class IncompatibleReferencesException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleReferencesException(String msg) {
		super(msg);
	}

	public IncompatibleReferencesException(String msg, Throwable e) {
		super(msg, e);
	}

}
