package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over chunks of a data source in the time domain.
 *
 * Consecutive chunks overlap by 2*flank positions, so each chunk advances the position in the source by
 * chunkSize - 2*flank.
 */
public final class DSPChunkIteratorDoubleSource implements Iterator<DSPChunk> {

    private final DoubleSource source;
    private final DSPChunk chunk;
    private final int flank;
    private final int offset;
    private int pos = 0;

    public DSPChunkIteratorDoubleSource(final DoubleSource source, int chunkSize, int flank) {
        this.source = source;
        this.flank = flank;
        // This is the step between chunk starts; e.g. chunkSize 1024 and flank 100 advance 824
        // positions.
        this.offset = chunkSize - 2 * flank;
        this.chunk = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
    }

    @Override
    public boolean hasNext() {
        //This iterator is unbounded and always returns "true"
        return true;
    }

    @Override
    public DSPChunk next() {
        if (!hasNext())
            throw new NoSuchElementException();

        // Chunk n starts at n*offset - flank, so the first read begins at -flank and reads go on
        // past the source length; the source must accept such indexes.
        source.arrayCopy(pos * offset - flank, chunk.data, 0, chunk.data.length);
        pos++;

        // The same chunk instance is reused and is overwritten by the next call.
        return chunk;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Removals are not allowed");
    }
}
