package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;

/**
 * Track calculus utils: loads a flanked chunk of a track-like source into a reusable 
 * complex DSPChunk. It makes it convenient to keep only one DSPChunk in memory and 
 * copy/fill-in the data iteratively reusing its storage space over and over.
 */
public final class TrackCalculusUtils
{
	/**
	 * This is the default chunk length in samples (2^16). RunningConvolution warns on sizes other
	 * than this.
	 */
	public static final int CHUNK_SIZE = 65536;
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). 
	 * @param leftFlankChunk    number of left flanking samples
	 * @param rightFlankChunk   number of right flanking samples
	 * @param chunkIndex        index of the current chunk
	 * @param n                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk             the chunk to fill-in, complex
	 * @param data              the Source from which data is copied
	 */
	public static final void fillComplexDataChunkIndex(int leftFlankChunk, 
													   int rightFlankChunk, 
													   int chunkIndex, 
													   int n,
													   DSPChunk chunk, 
													   DoubleSource data)
	{
		// The single chunk and source are wrapped so that all overloads share one implementation.
		fillComplexDataChunkIndex(leftFlankChunk, rightFlankChunk, chunkIndex, n, new DSPChunk[] {chunk}, new DoubleSource[] {data});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). 
	 * @param leftFlankChunk    number of left flanking samples
	 * @param rightFlankChunk   number of right flanking samples
	 * @param chunkIndex        index of the current chunk
	 * @param n                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk1            the chunks to fill-in, complex
	 * @param chunk2            the chunks to fill-in, complex
	 * @param data1             the source from which data is copied
	 * @param data2             the source from which data is copied
	 */
	public static final void fillComplexDataChunkIndex(int leftFlankChunk, 
													   int rightFlankChunk, 
													   int chunkIndex, 
													   int n,
													   DSPChunk chunk1, 
													   DSPChunk chunk2, 
													   DoubleSource data1, 
													   DoubleSource data2)
	{
		fillComplexDataChunkIndex(leftFlankChunk, rightFlankChunk, chunkIndex, n, new DSPChunk[] {chunk1, chunk2}, new DoubleSource[] {data1, data2});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). This method allows multiple slice filling 
	 * @param leftFlankChunk    number of left flanking samples
	 * @param rightFlankChunk   number of right flanking samples
	 * @param chunkIndex        index of the current chunk
	 * @param n                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk             the chunks to fill-in, complex
	 * @param data              the sources from which data is copied
	 */
	public static final void fillComplexDataChunkIndex(int leftFlankChunk, 
													   int rightFlankChunk, 
													   int chunkIndex, 
													   int n,
													   DSPChunk[] chunk, 
													   DoubleSource[] data)
	{
		// The stride per chunk index is the chunk's core without its flanks. It is derived from
		// CHUNK_SIZE, not from the chunk passed in, so chunks of CHUNK_SIZE samples are assumed.
		// For example, with flanks of 1000 each the stride is 63536, and chunkIndex 2 covers
		// [127072,190608).
		int offset = CHUNK_SIZE-leftFlankChunk-rightFlankChunk;
		int startO = offset*chunkIndex;
		int endO = offset*(chunkIndex+1);
		// The last chunk's core is clipped at n.
		if (endO>n) endO = n;
		fillComplexDataChunk(leftFlankChunk, rightFlankChunk, startO, endO, n, chunk, data);
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk                             the chunk to fill-in, complex
	 * @param data                              the Source from which data is copied
	 */
	public static final void fillComplexDataChunk(int                leftFlankChunk, 
													int                rightFlankChunk, 
													int                from,
													int                to,
													int                n,
													DSPChunk           chunk, 
													DoubleSource data)
	{
		fillComplexDataChunk(leftFlankChunk, rightFlankChunk, from, to, n, new DSPChunk[] {chunk}, new DoubleSource[] {data});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk1                            the chunks to fill-in, complex
	 * @param chunk2                            the chunks to fill-in, complex
	 * @param data1                             the source from which data is copied
	 * @param data2                             the source from which data is copied
	 */
	public static final void fillComplexDataChunk(int                leftFlankChunk, 
													int                rightFlankChunk, 
													int                from,
													int                to,
													int                n,
													DSPChunk           chunk1, 
													DSPChunk           chunk2, 
													DoubleSource data1, 
													DoubleSource data2)
	{
		fillComplexDataChunk(leftFlankChunk, rightFlankChunk, from, to, n, new DSPChunk[] {chunk1, chunk2}, new DoubleSource[] {data1, data2});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). This method allows multiple slice filling
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk                             the chunks to fill-in (complex)
	 * @param data                              the sources from which data is copied
	 */
	public static final void fillComplexDataChunk(int                leftFlankChunk, 
													int                rightFlankChunk, 
													int                from,
													int                to,
													int                n,
													DSPChunk[]         chunk, 
													DoubleSource[] data)
	{
		// The core [from,to) is widened by both flanks and then clamped to [0,n]. Flank positions
		// outside the track are left at 0.
		int startI = from-leftFlankChunk;
		int endI = to+rightFlankChunk;
		if (startI<0) startI = 0;
		if (endI>n) endI = n;
		
		// st is the double index of the first copied sample, two doubles per sample. It is 0
		// unless clamping moved startI. For example, with leftFlankChunk 1000 and from 300, startI
		// is 0 and st is 1400, so the first 700 samples stay 0.
		int st = 2*(leftFlankChunk+startI-from);
		
		// note that data outside of [0,n] will not agree with periodic data exactly but that's ok, it could have been caused by any period + offset anyway so 
		// exact data values outside [0,n] are anyway arbitrary for techincal reasons
		
		for (int k=0; k<chunk.length; k++)
		{
			// The whole array is cleared first so that clamped flanks and the tail past endI stay
			// zero.
			Arrays.fill(chunk[k].data, 0.0);
			// The real samples are copied contiguously at st and then converted in place to
			// complex form from st onwards.
			data[k].arrayCopy(startI, chunk[k].data, st, endI-startI);
			ComplexAlgebra.arrayCopyToComplex(chunk[k].data, st, chunk[k].data, st, endI-startI);
			// The chunk is marked complex so that later operations read two doubles per sample.
			chunk[k].dataType = DSPDataType.COMPLEX_VECTOR;
		}
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples (i.e. 2n double values). This method allows multiple slice filling
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param leftFlanks                        number of left flanking samples per read
	 * @param rightFlanks                       number of right flanking samples per read
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk                             the chunks to fill-in (complex)
	 * @param data                              the sources from which data is copied
	 */
	public static final void fillComplexDataChunk(int                leftFlankChunk, 
													int                rightFlankChunk, 
													int[]              leftFlanks, 
													int[]              rightFlanks, 
													int                from,
													int                to,
													int                n,
													DSPChunk[]         chunk, 
													DoubleSource[] data)
	{
		int startI = from-leftFlankChunk;
		int endI = to+rightFlankChunk;
		if (startI<0) startI = 0;
		if (endI>n) endI = n;
		
		for (int k=0; k<chunk.length; k++)
		{
			Arrays.fill(chunk[k].data, 0.0);
			// The real samples are placed at sample index leftFlankChunk+startI-from, and then the
			// whole chunk is converted to complex.
			data[k].arrayCopy(startI, chunk[k].data, leftFlankChunk+startI-from, endI-startI);
			ComplexAlgebra.arrayCopyToComplex(chunk[k].data, 0, chunk[k].data, 0, chunk[k].size());
			// Each source keeps only its own flank widths inside the shared chunk flanks. For
			// example, with leftFlankChunk 1000 and leftFlanks[k] 200, the first 800 samples (1600
			// doubles) are zeroed. leftFlanks[k] and rightFlanks[k] must not exceed the chunk
			// flanks, or Arrays.fill throws.
			Arrays.fill(chunk[k].data, 0, 2*(leftFlankChunk-leftFlanks[k]), 0.0);
			Arrays.fill(chunk[k].data, chunk[k].data.length-2*(rightFlankChunk-rightFlanks[k]), chunk[k].data.length, 0.0);
			chunk[k].dataType = DSPDataType.COMPLEX_VECTOR;
		}
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples. 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk                             the chunk to fill-in
	 * @param data                              the DataSource from which data is copied
	 */
	public static final void fillDataChunk(int                leftFlankChunk, 
											 int                rightFlankChunk, 
											 int                from,
											 int                to,
											 int                n,
											 DSPChunk           chunk, 
											 DoubleSource data)
	{
		// The single chunk and source are wrapped so that all real overloads share one
		// implementation.
		fillDataChunk(leftFlankChunk, rightFlankChunk, from, to, n, new DSPChunk[] {chunk}, new DoubleSource[] {data});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples. 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunk1                            the chunks to fill-in
	 * @param chunk2                            the chunks to fill-in
	 * @param data1                             the DataSource from which data is copied
	 * @param data2                             the DataSource from which data is copied
	 */
	public static final void fillDataChunk(int                leftFlankChunk, 
											 int                rightFlankChunk, 
											 int                from,
											 int                to,
											 int                n,
											 DSPChunk           chunk1, 
											 DSPChunk           chunk2, 
											 DoubleSource data1, 
											 DoubleSource data2)
	{
		fillDataChunk(leftFlankChunk, rightFlankChunk, from, to, n, new DSPChunk[] {chunk1, chunk2}, new DoubleSource[] {data1, data2});
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples. This method allows multiple slice filling 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunks                            the chunks to fill-in (real)
	 * @param data                              the DataSources from which data is copied
	 */
	public static final void fillDataChunk(int                leftFlankChunk, 
											 int                rightFlankChunk, 
											 int                from,
											 int                to,
											 int                n,
											 DSPChunk[]         chunks, 
											 DoubleSource[] data)
	{
		// The core [from,to) is widened by both flanks and clamped to [0,n]. Flank positions
		// outside the track are left at 0.
		int startI = from-leftFlankChunk;
		int endI = to+rightFlankChunk;
		if (startI<0) startI = 0;
		if (endI>n) endI = n;
		
		// note that data outside of [0,n] will not agree with periodic data exactly but that's ok, it could have been caused by any period + offset anyway so 
		// exact data values outside [0,n] are anyway arbitrary for techincal reasons
		
		for (int k=0; k<chunks.length; k++)
		{
			// The array is cleared first so that clamped flanks and the tail stay zero. Offsets
			// here are in samples, one double each.
			Arrays.fill(chunks[k].data, 0.0);
			// For example, with leftFlankChunk 1000 and from 300, startI is 0 and copying starts
			// at index 700.
			data[k].arrayCopy(startI, chunks[k].data, leftFlankChunk+startI-from, endI-startI);
			chunks[k].dataType = DSPDataType.REAL_VECTOR;
		}
	}
	
	/**
	 * Fills a flanked chunk with data from a DoubleSource, starting at chunk index ix and
	 * filling n samples. 
	 * @param leftFlankChunk                    number of left flanking samples
	 * @param rightFlankChunk                   number of right flanking samples
	 * @param leftFlanks                        number of left flanking samples per read
	 * @param rightFlanks                       number of right flanking samples per read
	 * @param from                              index of the start pos
	 * @param to                                index of the end pos
	 * @param n                                 number of samples to fill in - may be smaller than the chunk size, in which case the rest will be purged
	 * @param chunks                            the chunks to fill-in (real)
	 * @param data                              the DataSources from which data is copied
	 */
	public static final void fillDataChunk(int                leftFlankChunk, 
											 int                rightFlankChunk, 
											 int[]              leftFlanks, 
											 int[]              rightFlanks, 
											 int                from,
											 int                to,
											 int                n,
											 DSPChunk[]         chunks, 
											 DoubleSource[] data)
	{
		int startI = from-leftFlankChunk;
		int endI = to+rightFlankChunk;
		if (startI<0) startI = 0;
		if (endI>n) endI = n;
		
		// note that data outside of [0,n] will not agree with periodic data exactly but that's ok, it could have been caused by any period + offset anyway so 
		// exact data values outside [0,n] are anyway arbitrary for techincal reasons
		
		for (int k=0; k<chunks.length; k++)
		{
			Arrays.fill(chunks[k].data, 0.0);
			data[k].arrayCopy(startI, chunks[k].data, leftFlankChunk+startI-from, endI-startI);
			// This trims each source to its own flanks. For example, with leftFlankChunk 1000 and
			// leftFlanks[k] 200, indices 0..799 are zeroed. leftFlanks[k] and rightFlanks[k] must
			// not exceed the chunk flanks, or Arrays.fill throws.
			Arrays.fill(chunks[k].data, 0,                                                        leftFlankChunk  -leftFlanks [k],                              0.0);
			Arrays.fill(chunks[k].data, chunks[k].data.length-rightFlankChunk+rightFlanks[k], chunks[k].data.length,                                      0.0);
			chunks[k].dataType = DSPDataType.REAL_VECTOR;
		}
	}

}
