package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Implements a series of convolutions in short chunks.
 * The convolutions are added.
 * 
 *  It is vital to use an appropriate filter length, because
 *  the inputs are read in chunks of (size), of which only
 *  (size - 2*flankSize) points per chunk are used in the result.
 */
public final class RunningConvolution implements DoubleIterator {
	
	private static final Logger LOGGER =  ClcLogger.getLogger(ClcLogger.Algo, "RunningConvolution");
	
	Iterator<DSPChunk>[] data;
	
	/**
	 * Every filter chunk is taken to be this size.
	 */
	private final int chunkSize;
	private final int offset;
	private final int flank;
	/**
	 * This is the number of output values, which hasNext checks.
	 */
	private final int length;

	DSPChunk[] filter;
	DSPChunk res,tmp;
	
	private int pos;
	
	public RunningConvolution(DoubleIterator[] data, DSPChunk[] filter, int length, int flankSize) {
		
		chunkSize = filter[0].size();
				
		// This warning appears only in debug mode, and only for sizes above 1024 other than 65536
		// with more than two set bits.
		if (ApplicationContext.DEBUGMODE && chunkSize != 65536 && Integer.bitCount(chunkSize) > 2 && chunkSize > 1024) {
			LOGGER.warn("Warning: potentially inefficient call to RunningConvolution(): " + chunkSize);
		}
		this.length = length;
		this.flank = flankSize;
		res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		this.data = new DSPChunkIteratorDoubleIterator[data.length];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = new DSPChunkIteratorDoubleIterator(data[i], chunkSize, flankSize);
		}
		// The array is copied, but the filter chunks themselves are shared.
		this.filter = Arrays.copyOf(filter, filter.length);
		// This is the number of usable points per chunk. With chunkSize 65536 and flank 1000 it is
		// 63536; it must be positive, or the modulus in next() fails.
		offset = chunkSize - 2*flankSize;
		pos = 0;
		
	}

	public RunningConvolution(DoubleSource[] data, DSPChunk[] filter, int length, int flankSize) {
		
		chunkSize = filter[0].size();
				
		// Unlike the other constructor, this warns for any size above 1024 other than 65536, even
		// outside debug mode.
		if (chunkSize != 65536 && chunkSize > 1024) {
			LOGGER.warn("Warning: ineifficient call to RunningConvolution(): " + chunkSize);
		}
		this.length = length;
		this.flank = flankSize;
		res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
		this.data = new DSPChunkIteratorDoubleSource[data.length];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = new DSPChunkIteratorDoubleSource(data[i], chunkSize, flankSize);
		}
		this.filter = Arrays.copyOf(filter, filter.length);
		offset = chunkSize - 2*flankSize;
		pos = 0;
		
	}

	@Override
	public double next() {
		// Compute additional convolutions once we hit the first position after the current batch
		if ((pos % offset) == 0) {
			// Every input advances one chunk per batch, so all inputs must stay in step and each
			// must line up with its filter.
			res.set(data[0].next()).fastConvolve(filter[0]);
			for (int i = 1; i < data.length; i++) {
						tmp.set(data[i].next()).fastConvolve(filter[i]);
				LinearAlgebra.add(res.data, tmp.data, res.data);
			}
			
			// The chunk is turned back into real values before single points are read.
			res.to(DSPDataType.REAL_VECTOR);
		}
		
		// The first flank points of each convolved chunk are skipped. With offset 63536, pos 63537
		// reads index flank + 1.
		final double ret = res.data[pos % offset + flank];
		pos++;
		return ret;
	}
	
	@Override
	public boolean hasNext() {
		// Stop when input exhausted...
		return pos < length;
	}
}
