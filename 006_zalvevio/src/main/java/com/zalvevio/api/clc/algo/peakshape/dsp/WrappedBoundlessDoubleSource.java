package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

/**
 * An implementation of BoundlessDoubleSource that uses an inner DoubleSource instead
 * of having to implement the inner arrayCopy() each time!
 *
 */
public final class WrappedBoundlessDoubleSource extends BoundlessDoubleSource
{
	private final DoubleSource source;

	/**
	 * Constructs a boundless source using another (finite) DoubleSource
	 * @param source the finite DoubleSource
	 * @param chr a Chromosome
	 * @param defaultValue a default value for extending the DoubleSource
	 */
	public WrappedBoundlessDoubleSource(DoubleSource source,
										Chromosome chr,
										final double defaultValue)
	{
		// The chromosome and default value go to the superclass. This class only supplies data
		// through arrayCopyInner.
		super(chr,
			  defaultValue);
		this.source = source;
	}

	@Override
	public void arrayCopyInner(final int srcOffset, final double[] dst, final int dstOffset, final int count)
	{
		// The arguments are passed on unchanged, so the inner source must use the same coordinates
		// as the chromosome.
		source.arrayCopy(srcOffset, dst, dstOffset, count);
	}
	
	@Override
	public String toString()
	{
        return String.format("WrappedBoundless %s, %s" , getChr(), LinearAlgebra.toString(source,20));
	}
	
}
