/*
 * Adapts any double source to the boundless source type for a chromosome. It hands a fill value to
 * the superclass and reads positions from the wrapped source unchanged.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

/**
 * Wraps an existing double source as a boundless double source for a chromosome.
 */
public final class WrappedBoundlessDoubleSource extends BoundlessDoubleSource {
	
	private final DoubleSource source;
	
	public WrappedBoundlessDoubleSource(DoubleSource source, Chromosome chr, double fill) {
		super(chr, fill);
		this.source = source;
	}

	@Override
	public void arrayCopyInner(int position, double[] dest, int offset,
			int length) {
		// Positions pass through unshifted, so index i of the wrapped source lands at position i
		// here.
		source.arrayCopy(position, dest, offset, length);
	}
	
	@Override
	public String toString() {
		return String.format("WrappedBoundless %s, %s", getChr(), LinearAlgebra.toString(source, 20));
	}

}
