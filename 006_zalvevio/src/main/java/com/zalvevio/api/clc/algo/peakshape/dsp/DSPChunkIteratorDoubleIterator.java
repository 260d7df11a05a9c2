package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.iterator.DoubleIterator;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Adapter class allowing access to running windows using the
 * <code>DSPChunk</code> class. It is similar in nature to the
 * {@link DSPChunkIteratorDoubleSource} and users should consult
 * documentation carefully on which method to select depending
 * on their data types.
 * <p>
 * Note that interfaces only allow access to double data as the 
 * index cannot be configured. If that is needed, consult the
 * {@code DoubleSource} class instead.
 * <p>
 * Since this version is based on iterators, then modifications
 * made to the returned chunks are valid and sensible. However,
 * it is worth mentioning that this is known to be a slow method
 * to employ. If the underlying data is a {@code DoubleSource}
 * rather than an {@code double Iterator} then clients should
 * use the {@link DSPChunkIteratorDoubleSource} to obtain data 
 * read-only or their custom solution which might work more
 * like offline rather than online running windows.
 * 
 * @see DSPChunkIteratorDoubleSource
 */
public final class DSPChunkIteratorDoubleIterator implements Iterator<DSPChunk>{
	
	/** the iterator to base this window on */
	private final DoubleIterator it;
    /** the actual chunk to return in next() */
    private final DSPChunk chunk;
    /** the number of steps in the flanking window */
    private final int flank;
    
    /**
     * Constructs a new DSPChunkIteratorDoubleIterator. 
     * It is good practice to aim for a flanking window size which is a power
     * of two minus one.<br>
     * <blockquote><pre><code>
     *                      Flanking windows
     *            ***     ***               ***     ***
     * input    *******-*******-*   ...   *******-******* ...
     *                  ^       ^
     *                  -       -
     *                windowSize---------------------
     * </code></pre></blockquote>
     *
     * @param iterator    The iterator
     * @param chunkSize   The size of the chunk to obtain, including the
     *                    flanking windows
     * @param flank       the number of steps in the flanking window
     * 
     */
    public DSPChunkIteratorDoubleIterator(DoubleIterator iterator, int chunkSize, int flank) {
        // The chunk starts zeroed and only its last flank slots are filled. The first next() moves
        // them behind flank leading zeros. With chunkSize 16 and flank 3, slots 13..15 are filled
        // here.
        it = iterator;
        this.flank = flank;
        chunk = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
        // Fill the first chunk with data
        for (int i = chunk.data.length - flank; i < chunk.data.length && it.hasNext(); i++) {
            chunk.data[i] = it.next();
        }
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
     * Simply returns always the same {@code DSPChunk} object which has been
     * computed. This implementation can be a source of subtile bugs
     * in client code if the returned data is persisted in some container. The
     * data may in fact be overwritten later!
     *
     * @return The DSP chunk signal corresponding to the windowed values
     * @see DSPChunkIteratorDoubleIterator#DSPChunkIteratorDoubleIterator(com.zalvevio.api.base.util.iterator.DoubleIterator, int, int) 
     */

    public DSPChunk next() {
        // Move the remaining part of the chunk to the front
        System.arraycopy(chunk.data, chunk.data.length-2*flank, chunk.data, 0, 2*flank);
        // The last 2*flank values were moved to the front, so consecutive windows overlap by
        // 2*flank and advance by chunkSize - 2*flank. This needs 2*flank <= chunkSize.
        for (int i = 2*flank; i < chunk.data.length; i++) {
       		// Fill in a new number
            if( it.hasNext() ) {
                // Once the iterator runs out, the rest is zero. Later windows are all zero apart
                // from the carried overlap, and hasNext never stops the caller.
                chunk.data[i] = it.next();
            } else {
                // Last bit is empty!
                Arrays.fill(chunk.data,i, chunk.data.length, 0.0d);            
            }
        }
    	// The same chunk instance every time. Its data is overwritten on the next call.
    	return chunk;
    }
    /**
     * Unsupported operation.
     */
    public void remove() {
    	throw new UnsupportedOperationException("Removals are not allowed");
    }
    
    

}
