/*
 * Turns a DoubleIterator into an endless series of time-domain chunks that overlap by 2*flank
 * values. One chunk object is reused, so each call to next() overwrites the chunk returned before.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.iterator.DoubleIterator;

import java.util.Arrays;
import java.util.Iterator;

public final class DSPChunkIteratorDoubleIterator implements Iterator<DSPChunk> {

    private final DoubleIterator it;
    private final DSPChunk chunk;
    private final int flank;

    public DSPChunkIteratorDoubleIterator(final DoubleIterator it, final int chunkSize, int flank) {
        this.it = it;
        this.flank = flank;
        this.chunk = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
        // Loads the first flank values into the tail of the chunk. The first next() then moves
        // them to positions flank..2*flank-1, so the first chunk starts with flank zeros. Example:
        // size 8 and flank 2 give 0,0,v0,v1,v2..v5.
        for (int z = chunk.data.length - flank; z < chunk.data.length && it.hasNext(); z++) {
            this.chunk.data[z] = it.next();
        }
    }

    @Override
    public boolean hasNext() {
        //Technically, this iterator can always return "true". When empty, it will just provide empty chunks
        return true;
    }

    @Override
    public DSPChunk next() {
        System.arraycopy(chunk.data, chunk.data.length - 2 * flank, chunk.data, 0, 2 * flank);

        for (int z = 2 * flank; z < chunk.data.length; z++) {
            if (it.hasNext()) {
                chunk.data[z] = it.next();
            } else {
                // After the input runs out, the rest of the chunk is zero-filled.
                Arrays.fill(chunk.data, z, chunk.data.length, 0);
            }
        }


        return chunk;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Removals are not allowed");
    }

}
