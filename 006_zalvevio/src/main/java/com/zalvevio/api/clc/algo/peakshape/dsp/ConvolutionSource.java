package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Produces, for a requested region, the sum of several sources each convolved with its own filter
 * chunk. Each read loads one chunk centred on the region from every source, convolves it, and adds
 * it into res. Only the middle of the chunk is then handed out. Every read overwrites the res and
 * tmp buffers held by the instance.
 */
public final class ConvolutionSource implements DoubleSource {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "ConvolutionSource");

    DSPChunk[] filter;
    DoubleSource[] data;
    DSPChunk res, tmp;

    private final int chunkSize, flank, length;

    public ConvolutionSource(DoubleSource[] data, DSPChunk[] filter, int flank) {
        chunkSize = filter[0].size();
        if( ApplicationContext.DEBUGMODE && chunkSize!=65536 && Integer.bitCount(chunkSize) > 2 && chunkSize > 1024 )
            LOGGER.warn("Warning: inefficient call to ConvolutionSource(): "+chunkSize);
        this.length = data[0].length();
        this.flank = flank;
        this.res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
        this.tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
        // Only the arrays are copied, so later changes to the caller's arrays do not alter which
        // sources or filters are used.
        this.data = Arrays.copyOf( data, data.length );
        this.filter = Arrays.copyOf( filter, filter.length );
    }

    public int getFlank() { return flank; }

    @Override
    public int length() { return length; }

    @Override
    public double get(int pos) {
        double[] r = new double[1];
        arrayCopy(pos, r, 0, 1);
        return r[0];
    }

    @Override
    public void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count) {
        // count is limited so that at least flank values lie on each side of the region inside the
        // chunk. Example: chunkSize=1024, flank=100, srcOffset=5000 and count=800 give from=4888.
        // The copy then takes res[112..911], positions 5000..5799, leaving a 112-value margin on
        // each side.
        if( count > chunkSize-2*flank ) throw new IllegalArgumentException("Region too large ("+count+" bp). Max allowed "+(chunkSize-2*flank));
        int from = srcOffset + count/2 - chunkSize/2;
        data[0].arrayCopy(from, res.data, 0, chunkSize);
        res.fastConvolve( filter[0] );
        for( int i=1; i<data.length; i++ ) {
            data[i].arrayCopy(from, tmp.data, 0, chunkSize);
            tmp.fastConvolve( filter[i] );
            LinearAlgebra.add(res.data, tmp.data, res.data);
        }
        res.to(DSPDataType.REAL_VECTOR);
        System.arraycopy(res.data, chunkSize/2 - count/2, dst, dstOffset, count);
    }

}
