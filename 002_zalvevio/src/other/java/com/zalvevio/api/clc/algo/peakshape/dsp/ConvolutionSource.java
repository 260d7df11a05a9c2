package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Defines a Convolution operation on a DoubleSource
 *
 * Each input source is convolved with its own filter kernel and the results are summed. Every data chunk is
 * transformed once for each kernel of the filter, so the cost grows with the number of kernels.
 */
public final class ConvolutionSource implements DoubleSource {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "ConvolutionSource");

    /**
     * The data to filter
     */
    DoubleSource[] data;

    /**
     * The filter to apply
     */
    DSPChunk[] filter;

    /**
     * The size of the DSP chunks.
     */
    private final int chunkSize;

    /**
     * The number of overlap positions at each DSP chunk edge that are unreliable. Throughput output is 2*flank less
     * than the size of the DSP chunks.
     */
    private final int flank;

    /**
     * The length of the underlying data source
     */
    private final int length;

    /**
     * Temporary DSP chunk used to accumulate the result.
     */
    DSPChunk res;

    /**
     * Temporary DSP chunk used to store transformed input data.
     */
    DSPChunk tmp;

    /**
     * Constructs a convolution source that provides data transformed by the given filter. The input data should be
     * given as real time domain data. The result will also be given in real time domain.
     *
     * @param data The input data sources
     * @param filter The filter kernels, one for each input data source.
     * @param flank The number of overlap positions at each DSP chunk edge that are unreliable. Throughput output is 2*flank less
     * than the size of the DSP chunks.
     */
    public ConvolutionSource(DoubleSource[] data, DSPChunk[] filter, int flank) {

        // The chunk size comes from the first kernel, and both work chunks use it, so every kernel
        // is expected to have this same size.
        this.chunkSize = filter[0].size();

        if (ApplicationContext.DEBUGMODE && chunkSize != 0x10000 && Integer.bitCount(chunkSize) > 2 && chunkSize > 0x400) {
            LOGGER.warn("Warning: inefficient call to ConvolutionSource(): " + chunkSize);
        }

        this.length = data[0].length();
        this.flank = flank;
        this.res = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);
        this.tmp = new DSPChunk(DSPDataType.REAL_VECTOR, chunkSize);

        // These are shallow copies: replacing entries in the caller's arrays later has no effect
        // here, but the sources and kernels themselves are shared.
        this.data = Arrays.copyOf(data, data.length);
        this.filter = Arrays.copyOf(filter, filter.length);
    }




    public int getFlank()
    {
        return flank;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public double get(int index) {
        // A single value still costs a full chunk convolution for every kernel, so bulk reads
        // should go through arrayCopy.
        double[] ret = new double[1];
        arrayCopy(index, ret, 0, 1);
        return ret[0];
    }

    @Override
    public void arrayCopy(int index, double[] array, int offset, int count) {
        // Only the middle chunkSize - 2*flank positions of a convolved chunk are reliable, so a
        // request may not exceed them; e.g. chunkSize 1024 and flank 100 allow at most 824 values.
        if (count > chunkSize - 2 * flank) {
            throw new IllegalArgumentException("Region too large (" + count + " bp). Max allowed " + (chunkSize - 2 * flank));
        }
        //Center the fetched data in the result
        index += (count / 2) - (chunkSize / 2);

        // The fetched window starts chunkSize/2 - count/2 before the request so the request sits
        // in the middle; e.g. index 5000, count 100, chunkSize 1024 reads from 4538. The source
        // must accept indexes outside its range.
        data[0].arrayCopy(index, res.data, 0, chunkSize);
        res.fastConvolve(filter[0]);
        // The remaining sources are convolved into tmp and summed into res; both chunks are reused
        // on every call.
        for (int i = 1; i < data.length; i++) {

            data[i].arrayCopy(index, tmp.data, 0, chunkSize);
            tmp.fastConvolve(filter[i]);
            LinearAlgebra.add(res.data, tmp.data, res.data);

        }
        // The sum is brought back to the real time-domain representation before values are read
        // out.
        res.to(DSPDataType.REAL_VECTOR);
        // This reads from the same centered offset used for the fetch, e.g. 512 - 50 = 462 for
        // count 100 and chunkSize 1024.
        System.arraycopy(res.data, (chunkSize / 2) - (count / 2), array, offset, count);
    }

}
