/*
 * Cuts a DoubleIterator into overlapping chunks. Each next() keeps the last 2*flank values of the
 * previous chunk at the front and fills the rest with fresh values, zero-padding once the iterator
 * runs out. The same chunk object is returned and overwritten by every call.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.iterator.DoubleIterator;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An iterator, that wraps a {@link DoubleIterator} and returns DSPChunks iff a flanking region is present (optional)
 */
public final class DSPChunkIteratorDoubleIterator implements Iterator<DSPChunk> {
    
    private final DoubleIterator it;
    private final DSPChunk chunk;
    private final int flank;

    public DSPChunkIteratorDoubleIterator(DoubleIterator it, int size, int flank) {
        this.it = it;
        this.flank = flank;
        this.chunk = new DSPChunk(DSPDataType.REAL_VECTOR, size);

        // Preloads up to flank values at the end of the chunk, so the first next() shifts them to
        // positions flank to 2*flank-1.
        for (int i = chunk.data.length-flank; i < chunk.data.length; i++) {
            if (!it.hasNext())
                return;
            else
                chunk.data[i] = it.next();
        }
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public DSPChunk next() {
        System.arraycopy(chunk.data, chunk.data.length-2*flank, chunk.data,0, 2*flank);
        for (int i = 2*flank; i < chunk.data.length; i++) {
            if (!it.hasNext()) {
                Arrays.fill(chunk.data, i, chunk.data.length, 0);
                break;
            } else 
                chunk.data[i] = it.next();
        }

        return chunk;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Removals are not allowed");
    }

}
