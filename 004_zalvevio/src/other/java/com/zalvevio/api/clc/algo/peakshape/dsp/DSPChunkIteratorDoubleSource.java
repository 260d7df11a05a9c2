/*
 * Reads a DoubleSource as a series of overlapping windows, one per next() call, into a single
 * reused chunk; hasNext never ends the series, so the caller limits the calls.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator, that wraps a {@link DoubleSource} and returns DSPChunks iff a flanking region is present.
 *
 * This class is not thread safe.
 */
public final class DSPChunkIteratorDoubleSource implements Iterator<DSPChunk> {
    
    private final DoubleSource source;

    private final DSPChunk chunk;

    private final int flank, offset;
    private       int pos = 0;

    public DSPChunkIteratorDoubleSource(DoubleSource source, int size, int flank) {        
        this.source = source;
        this.flank = flank;
        this.offset = size-2*flank;

        this.chunk = new DSPChunk(DSPDataType.REAL_VECTOR, size);
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public DSPChunk next() {
        if (!hasNext())
            throw new NoSuchElementException();

        // Window pos starts at pos*offset - flank; with size 1024 and flank 100, offset is 824, so
        // windows start at -100, 724 and 1548, and their cores without the flanks tile the source.
        source.arrayCopy(pos*offset - flank, chunk.data, 0, chunk.data.length);

        pos++;
        return chunk;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Removals are not allowed");
    }

}
