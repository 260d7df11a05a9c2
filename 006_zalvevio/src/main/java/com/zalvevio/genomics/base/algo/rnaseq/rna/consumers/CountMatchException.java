/*
 * Checked exception that carries only a message and adds no fields of its own.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

public class CountMatchException
extends Exception {
	private static final long serialVersionUID = 1L;

	public CountMatchException(String message) {
		super(message);
	}
}
