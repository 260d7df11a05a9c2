/*
 * Sums per-base values of several inputs over one region into a flat profile of nbins bins per
 * input, stored input after input. Each input gets its own binner, chosen by region size, and
 * binners fill strictly in the order add is called. The position passed to val is not used, so
 * values for an input must arrive in region order, one per base. getAveragedProfile turns the bin
 * sums into per-base averages.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

public final class ProfileAccumulator implements PKSRegionTools.RegionAccumulator {
    private final Region region;
    private final BinnerAccumulator[] binners;
    private final double[] profile;
    private final int nbins;

    public ProfileAccumulator(Region region, int ninputs, int nbins) {
        // A positive bin count keeps the binners' divisions well defined.
        if(nbins <= 0) throw new IllegalArgumentException();
        this.region = region;
        this.nbins = nbins;
        profile = new double[ninputs*nbins];
        int regionSize = region.getSize();
        binners = new BinnerAccumulator[ninputs];
        for(int i = 0; i < ninputs; i++) {
            // For example, a 100 bp region with 20 bins gets FewerMultipleBins at 5 bases per bin.
            // With 30 bins it gets FewerBins, and a 10 bp region with 30 bins gets MoreBins.
            if(nbins <= regionSize) {
                binners[i] = regionSize%nbins == 0 ? new FewerMultipleBins(profile, i*nbins, regionSize, nbins)
                        : new FewerBins(profile, i*nbins, regionSize, nbins);
            } else {
                binners[i] = new MoreBins(profile, i*nbins, regionSize, nbins);
            }
        }
    }

    @Override
    public Region getRegion() {
        return region;
    }
    
    @Override
    public void val(int ninput, int position, double value) {
        binners[ninput].add(value);
    }
    
    public double[] getAveragedProfile() {
        double[] p = Arrays.copyOf(profile, profile.length);
        // Scaling by nbins/size turns sums into averages, e.g. 5 bases per bin gives a factor of
        // 0.2. The copy leaves the raw sums intact.
        double k = (double)nbins/region.getSize();
        return LinearAlgebra.multiplyVector(p, k);
    }
    
    /**
     * Returns the internal array itself, holding raw bin sums.
     */
    public double[] getProfile() {
        return profile;
    }

    interface BinnerAccumulator {
        void add(double v);
    }

    static final class FewerMultipleBins implements BinnerAccumulator {
        private final double[] dest;
        private final int destPos;
        private int i = 0;
        private int k;

        FewerMultipleBins(double[] dest, int destPos, int srcLen, int destLen) {
            this.dest = dest;
            this.destPos = destPos;
            this.k = srcLen/destLen;
        }

        @Override
        public void add(double v) {
            // Integer division maps consecutive groups of k bases to one bin, e.g. with k 5, bases
            // 0–4 go to bin 0.
            dest[destPos+i/k] += v;
            ++i;
        }
    }

    static final class FewerBins implements BinnerAccumulator {
        double[] dest;
        int destPos;
        int destLen;
        double x;
        double k;
        private int i = 0;
        private int j = 0;

        FewerBins(double[] dest, int destPos, int srcLen, int destLen) {
            this.dest = dest;
            this.destPos = destPos;
            this.destLen = destLen;
            this.k = (double)srcLen/destLen;
            this.x = k;
        }

        @Override
        public void add(double v) {
            // x is the running right edge of the current bin, measured in bases. A base that
            // straddles the edge is split. With 10 bases and 3 bins (k≈3.33), base 3 gives 1/3 of
            // its value to bin 0 and 2/3 to bin 1, and x moves to 6.67. Clamping j keeps rounding
            // from stepping past the last bin.
            if(i+1 <= x) {
                dest[destPos+j] += v;
            } else {
                dest[destPos+j] += (x-i)*v;
                j = Math.min(j+1, destLen-1);
                dest[destPos+j] += (1-x+i)*v;
                x += k;
            }
            ++i;
        }
    }

    static final class MoreBins implements BinnerAccumulator {
        double[] dest;
        int destPos;
        int destLen;
        double x;
        double k;
        private int j = 0;

        MoreBins(double[] dest, int destPos, int srcLen, int destLen) {
            this.dest = dest;
            this.destPos = destPos;
            this.destLen = destLen;
            this.k = (double)destLen/srcLen;
            this.x = 0;
        }

        @Override
        public void add(double v) {
            // Each base covers k bins, so its value is spread over them in proportion to overlap
            // and still sums to v. With 2 bases and 3 bins, base 0 puts 2/3 into bin 0 and 1/3
            // into bin 1, and base 1 puts 1/3 into bin 1 and 2/3 into bin 2.
            v /= k;
            dest[destPos+j] += (j+1-x)*v;
            ++j;
            x += k;
            while(j < (int)Math.floor(x)) {
                dest[destPos+j] += v;
                ++j;
            }
            if(j < destLen) {
                dest[destPos+j] += (x-j)*v;
            }
        }
    }
}
