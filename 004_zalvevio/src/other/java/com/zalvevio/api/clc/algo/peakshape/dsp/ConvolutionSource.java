/*
 * Presents several sources, each convolved with its own filter and then summed, as one
 * DoubleSource with the first source's length. Each read centres the requested region in a window
 * the size of the filters. It convolves every source's window into the shared res and tmp chunks,
 * adds them, and copies out the middle, so every call overwrites res and tmp.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * A convolution class for seamless convolution in tiles.
 *
 * This class is not thread safe.
 */
public final class ConvolutionSource implements DoubleSource {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,"ConvolutionSource");

    DoubleSource data[];
    DSPChunk filter[];

    private final int chunkSize, flank;
    private final int length;

    DSPChunk res, tmp;

    public ConvolutionSource(DoubleSource[]data, DSPChunk filter[], int flank) {

        this.chunkSize = filter[0].size();
        
        // Only in debug mode, and only for sizes other than 65536 that exceed 1024 and have more
        // than two bits set, such as 3000.
        if (ApplicationContext.DEBUGMODE)
            if (   this.chunkSize!= 64*1024
                && Integer.bitCount(this.chunkSize)>2
                && this.chunkSize > 1024)
                    LOGGER.warn("Warning: inefficient call to ConvolutionSource(): "+this.chunkSize);

        this.length = data[0].length();
        this.flank  = flank;

        res = new DSPChunk(DSPDataType.REAL_VECTOR,this.chunkSize);
        tmp = new DSPChunk(DSPDataType.REAL_VECTOR,this.chunkSize);

        this.data = Arrays.copyOf(data, data.length);
        this.filter = Arrays.copyOf(filter, filter.length);
    }

    public int getFlank() {
        return flank;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public double get(int pos) {
        double res[] = new double[1];
        arrayCopy(pos, res, 0, 1);

        return res[0];
    }

    @Override
    public void arrayCopy(int pos, double buf[], int bufpos, int len) {
        // At least flank samples must remain on each side of the region; with chunkSize 1024 and
        // flank 100, len may be at most 824.
        if (len> chunkSize-2*flank)
            throw new IllegalArgumentException("Region too large ("+len+" bp). Max allowed "+(chunkSize-2*flank));

        // Centres the region: for pos 1000, len 800 and chunkSize 1024 the window starts at 888,
        // and the final copy reads res.data from index 112, which is source position 1000.
        int start = pos + len/2 - chunkSize/2;
        
        data[0].arrayCopy(start, res.data, 0, chunkSize);
        res.fastConvolve(filter[0]);

        // filter[i] is paired with data[i], so filter needs at least as many entries as data.
        for (int i = 1; i < data.length; i++) {
            data[i].arrayCopy(start, tmp.data, 0, chunkSize);
            tmp.fastConvolve(filter[i]);
            LinearAlgebra.add(res.data, tmp.data, res.data);
        }

        res.to(DSPDataType.REAL_VECTOR);

        System.arraycopy(res.data, chunkSize/2 - len/2, buf, bufpos, len);
    }
}
