/*
 * Pairs one clonotype read with its alignment in an immutable holder; the getters return both
 * exactly as they were passed in.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public class DefaultAlignedRead implements AlignedRead {
	
	private final ClonotypeRead read;
	private final Alignment alignment;
	
	public DefaultAlignedRead(ClonotypeRead read, Alignment alignment) {
		this.read = read;
		this.alignment = alignment;
	}

	@Override
	public ClonotypeRead getRead() {
		return read;
	}

	@Override
	public Alignment getAlignment() {
		return alignment;
	}

}
