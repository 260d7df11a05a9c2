/*
 * Checked exception that carries only a message, with no cause, so callers must declare or catch
 * it.
 */
package com.zalvevio.genomics.base.sra.search;

public final class SraQueryException extends Exception {

	private static final long serialVersionUID = 1586804150710565469L;

	public SraQueryException(String msg) {
		super(msg);
	}
}
