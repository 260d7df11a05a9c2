package com.zalvevio.api.genomics.base.immune.clonotype;

import com.zalvevio.api.base.util.Described;

import java.util.Arrays;
import java.util.Collection;

/**
 * The productive status of a clonotype.
 */

public enum ProductiveStatus implements Described {

	/** Fully productive clonotype. */
	PRODUCTIVE("Productive"),

	/** Not in frame. */
	OUT_OF_FRAME("Out of frame"),

	/** The clonotype contains a premature stop codon. */
	PREMATURE_STOP_CODON("Premature stop codon"),

	/** The clonotype is not productive. */
	NOT_PRODUCTIVE("Not productive");

	/**
	 * Display text returned by getDescription.
	 */
	private final String desc;

	ProductiveStatus(String desc) {
		this.desc = desc;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	/**
	 * Returns all the possible productive statuses.
	 */
	public static Collection<ProductiveStatus> getAll() {
		// Arrays.asList gives a fixed-size list in declaration order, so callers cannot add or
		// remove statuses.
		return Arrays.asList(values());
	}

}
