package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

/**
 * A class accumulating data from several inputs into bins. Each call to
 *  {@code accept(int, int, double)} streams a value of the given input
 *  directly into that input's bins through its {@link Sink}. Calling {@code getProfile()} returns
 *  an array of {@code inputs * binSize} real values, describing the profile.
 */
public final class BinnedProfile implements ProfileExtractionTools.ProfileAccumulator {
    /**
     * Input i owns the slots from i*binSize up to (i+1)*binSize.
     */
    private final double[] data;
    private final int binSize;
    private final Region region;
    private final Sink[] sinks;




    /**
     * Constructs an accepter, measuring the region described and binning the data
     *  into the requested bins.
     * @param region The region described
     * @param inputs The number of inputs {@code accept} will be called with
     * @param binSize The number of bins per input
     */
    public BinnedProfile(Region region, int inputs, int binSize) {
        // Zero bins would make the binners divide by zero.
        if (binSize <= 0) throw new IllegalArgumentException();
        this.region = region;
        this.binSize = binSize;
        data = new double[inputs * binSize];
        int regionSize = region.getSize();
        sinks = new Sink[inputs];
        for (int i = 0; i < inputs; i ++) {
            // Uses whole-sample bins when the region length divides evenly, and split bins
            // otherwise. A region shorter than the bin count spreads each sample over several
            // bins.
            if (binSize <= regionSize) {
                sinks[i] = regionSize % binSize == 0 ? new ExactBinner(data, i*binSize, regionSize, binSize) : new SplitBinner(data, i*binSize, regionSize, binSize);
            } else {
                sinks[i] = new WeightedBinner(data, i*binSize, regionSize, binSize);
            }
        }
    }



    @Override
    public Region getRegion() {
        return region;
    }


    @Override
    public void accept(int row, int column, double value) {
        sinks[row].accept(value);
    }

    /**
     * The binned profile, array of real values, each representing a bin.
     * @return a scaled copy of the accumulated data
     */
    public double[] getProfile() {
        // Scaling by binSize/regionSize turns bin sums into per-sample averages; for example, with
        // 100 samples in 10 bins, each sum of 10 samples is multiplied by 0.1.
        return LinearAlgebra.multiplyVector(Arrays.copyOf(data, data.length), binSize*1.0/region.getSize());
    }

    /**
     * The raw, cumulative data.
     * @return the internal array of accumulated values
     */
    public double[] getData() {
        // This is the live array, so changes made by the caller show up in later profiles.
        return data;
    }


    interface Sink {
        void accept(double value);
    }

    static final class SplitBinner implements  Sink {
        double[] data;
        int offset, binCount;
        double boundary, binSize;
        private int sampleCount = 0;
        private int binIndex = 0;

        SplitBinner(double[] data, int offset, int sampleCount, int binCount) {
            this.data = data;
            this.offset = offset;
            this.binCount = binCount;
            this.binSize = 1.0*sampleCount/binCount;
            this.boundary = this.binSize;
        }

        /**
         * A sample crossing a bin boundary is split by the fraction on each side. With 10 samples
         * in 4 bins (width 2.5), sample 2 puts half into bin 0 and half into bin 1.
         */
        public void accept(double value) {
            if (sampleCount+1 <= boundary) {
                data[offset+binIndex] += value;
            } else {
                double part1 = boundary - sampleCount;
                data[offset+binIndex] += part1*value;
                // The clamp keeps floating-point drift at the last boundary from writing into the
                // next input's block.
                binIndex = Math.min(binIndex + 1, binCount-1);
                double part2 = 1 - boundary + sampleCount;
                data[offset+binIndex] += part2*value;
                boundary += binSize;
            }
            sampleCount += 1;
        }
    }

    static final class ExactBinner implements Sink {
        private final double[] data;
        private final int offset;
        private int count = 0, stride;

        ExactBinner(double[] data, int offset, int sampleCount, int binCount) {
            this.data = data;
            this.offset = offset;
            stride = sampleCount/binCount;
        }

        @Override
        public void accept(double value) {
            // stride is the number of samples per bin; with 100 samples and 10 bins, samples 0 to
            // 9 fill bin 0.
            data[offset+count/stride] += value;
            count++;
        }
    }

    static final class WeightedBinner implements Sink {
        double[] data;
        int offset, binCount;
        double scale, position;
        private int index = 0;

        WeightedBinner(double[] data, int offset, int sampleCount, int binCount) {
            this.data = data;
            this.offset = offset;
            this.binCount = binCount;
            this.scale = 1.0*binCount/sampleCount;
            this.position = 0.0;
        }

        /**
         * Each sample covers scale bins. With 2 samples over 5 bins (scale 2.5), the first adds
         * 0.4 of its value to bins 0 and 1 and 0.2 to bin 2. The second adds 0.2 to bin 2 and 0.4
         * to bins 3 and 4.
         */
        public void accept(double value) {
            // Start by filling the remainder
            double actual = value/scale;
            double targetRemainder = index+1 - position;
            data[offset+index] += targetRemainder*actual;
            index++;
            position += scale;
            while (index < (int)Math.floor(position)) {
                data[offset+index] += actual;
                index++;
            }
            // Once the last sample fills the final bin, no partial bin remains.
            if (index < binCount) {
                double frac = (position - index)*actual;
                data[offset+index] += frac;
            }
        }
    }
}
