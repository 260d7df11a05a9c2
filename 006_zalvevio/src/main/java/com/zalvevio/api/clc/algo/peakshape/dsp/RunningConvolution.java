package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Calculates the summed convolution of a number of equal-length inputs 
 * with their filters, chunk by chunk.
 */
public final class RunningConvolution implements DoubleIterator
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "RunningConvolution");
	
	Iterator<DSPChunk>[]     data;
	DSPChunk[]     filter;
	
	private final int chunkSize;
	private final int                 flank;
	private final int                 offset;
	
	private       int                 pos;
	private final int                 length;

	DSPChunk res;
	DSPChunk tmp;
	
	
	/**
	 * Initializes the convolution. Input data are fed in flanked chunks of the filter size;
	 * each chunk is convolved with its filter and the results are summed.
	 * @param data   sample data
	 * @param filter arrays of precomputed filter data
	 * @param length number of values to produce
	 * @param flank  number of flanking samples on each side of a chunk
	 */
	public RunningConvolution(DoubleIterator[] data, 
	                          DSPChunk[]       filter, 
	                          int              length,
	                          int              flank) 
	{
		// The chunk size comes from the first filter. The filter array needs at least data.length
		// entries, all of this size.
		this.chunkSize = filter[0].size();
		if (ApplicationContext.DEBUGMODE && chunkSize!=TrackCalculusUtils.CHUNK_SIZE && Integer.bitCount(chunkSize)>2 && chunkSize > 1024)
		{
			LOGGER.warn("Warning: potentially inefficient call to RunningConvolution(): "+this.chunkSize);
		}
		
		this.length = length;
		this.flank = flank;
		res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		
		this.data   = new DSPChunkIteratorDoubleIterator[data.length];
		for (int i=0; i<data.length; i++) this.data[i]   = new DSPChunkIteratorDoubleIterator(data[i], chunkSize, flank);
		
		this.filter = Arrays.copyOf(filter, filter.length);
		
		// offset is the number of output values each chunk yields once both flanks are dropped.
		// For example, 65536-2*1000 gives 63536. flank must be below chunkSize/2; at exactly half,
		// offset is 0 and pos%offset throws ArithmeticException.
		offset = chunkSize-2*flank;
		pos = 0;
	}
	
	/**
	 * Initializes the convolution. Input data are fed in flanked chunks of the filter size;
	 * each chunk is convolved with its filter and the results are summed.
	 * @param data   sample data
	 * @param filter arrays of precomputed filter data
	 * @param length number of values to produce
	 * @param flank  number of flanking samples on each side of a chunk
	 */
	public RunningConvolution(DoubleSource[] data, 
	                          DSPChunk[]       filter, 
	                          int              length,
	                          int              flank) 
	{
		this.chunkSize = filter[0].size();
		if (chunkSize!=TrackCalculusUtils.CHUNK_SIZE && chunkSize>1024)
		{
			LOGGER.warn("Warning: ineifficient call to RunningConvolution(): "+this.chunkSize);
		}
		
		this.length = length;
		this.flank = flank;
		res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		
		this.data   = new DSPChunkIteratorDoubleSource[data.length];
		for (int i=0; i<data.length; i++) this.data[i]   = new DSPChunkIteratorDoubleSource(data[i], chunkSize, flank);
		
		this.filter = Arrays.copyOf(filter, filter.length);
		
		// offset is the number of output values each chunk yields once both flanks are dropped;
		// the same rule on flank applies.
		offset = chunkSize-2*flank;
		pos = 0;
	}

	@Override
	public double next()
	{
		// Every offset outputs, all inputs advance one chunk together. Each is convolved with its
		// own filter, and the results are summed into res.
		if (pos%offset==0)
		{
			res.set(data[0].next())
			   .fastConvolve(filter[0]);
			for (int i=1; i<data.length; i++)
			{
				tmp.set(data[i].next())
				   .fastConvolve(filter[i]);
				// tmp is reused for every input after the first, so no chunk is allocated per
				// step.
				LinearAlgebra.add(res.data, tmp.data, res.data);
			}
			// res is returned to real form so that res.data can be indexed by sample.
			res.to(DSPDataType.REAL_VECTOR);
		}
		// The left flank is skipped. For example, with flank 1000 and pos 5, the value comes from
		// res.data[1005].
		double v = res.data[pos%offset+flank];
		pos++;
		return v;
	}

	@Override
	public boolean hasNext()
	{
		// Only length ends the iteration; the inputs are not checked for exhaustion.
		return pos<length;
	}

}
