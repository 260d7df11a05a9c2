package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Adapter class allowing access to running windows using the
 * <code>DSPChunk</code> class. It is similar in nature to the
 * {@link DSPChunkIteratorDoubleIterator} and users should consult
 * documentation carefully on which method to select depending
 * on their data types.
 * <p>
 * Note that interfaces only allow access to double data as the 
 * index cannot be configured. If that is needed, consult the
 * {@link DoubleSource} class instead.
 * <p>
 * The underlying data is a {@code DoubleSource} so the resulting
 * chunks should <em>not</em> be modified if they are to be reused 
 * in a later analysis step. Obviously, analysis functions may
 * modify the data so long as that change is not persisted. 
 * 
 * 
 * 	 *******-*******-*   ...   *******-******* ...
      ^       ^
      -       -
    windowSize
 *   
 * @see DSPChunkIteratorDoubleIterator
 */
public final class DSPChunkIteratorDoubleSource implements Iterator<DSPChunk>{
	
	/** the source to base this window on */
	private final DoubleSource source;
    /** the actual chunk to return in next() */
    private final DSPChunk chunk;
    /** the number of steps in the flanking window */
    private final int flank;
    /** the step between consecutive chunks */
    private final int offset;
    /**
     * Number of windows returned so far. Window k starts at k*offset - flank.
     */
    private int pos = 0;

    /**
     * Constructs a new DSPChunkIteratorDoubleSource. 
     * It is good practice to aim for a flanking window size which is a power
     * of two minus one.<br>
     * <code><pre>
     *                      Flanking windows
     *            ***     ***               ***     ***
     * input    *******-*******-*   ...   *******-******* ...
     *                  ^       ^
     *                  -       -
     *                windowSize-----------------
     * </pre><code>
     *
     * @param source      The source
     * @param chunkSize   The size of the chunk to obtain, including the
     *                    flanking windows
     * @param flank       the number of steps in the flanking window
     * 
     */
    public DSPChunkIteratorDoubleSource(DoubleSource source, int chunkSize, int flank) {
        // Default action
        this.source = source;
        this.flank = flank;
        // Step between window starts. With chunkSize 16 and flank 3, windows start at -3, 7, 17,
        // ..., so the first read asks the source for positions before 0.
        this.offset = chunkSize - 2*flank;
        chunk = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
    }
    /**
     * Always true, this iterator never ends
     *
     * @return Always true
     */

    public boolean hasNext() {
        // This iterator is essentially never ending!
        return true;
    }
    /**
     * Simply returns always the same <code>DSPChunk</code> object which has been
     * computed. This implementation can be a source of subtile bugs
     * in client code if the returned data is persisted in some container. The
     * data may in fact be overwritten later!
     *
     * @return The DSP chunk signal corresponding to the windowed values
     * @see DSPChunkIteratorDoubleSource#DSPChunkIteratorDoubleSource(com.zalvevio.api.base.util.sources.DoubleSource, int, int) 
     */

    public DSPChunk next() {
    	// hasNext is always true, so this never throws.
    	if( !hasNext() ) throw new NoSuchElementException();
    		// Fill in the values
    		source.arrayCopy(pos*offset-flank, chunk.data, 0, chunk.data.length);
        	pos++;
        	return chunk;
    }
    /**
     * Unsupported operation.
     */
    public void remove() {
    	throw new UnsupportedOperationException("Removals are not allowed");
    }
    
    

}
