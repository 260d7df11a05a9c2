/*
 * Builds a smoothed linear filter that separates positive peak profiles from negative ones. Each
 * profile is laid out as nExp experiment sections followed by nCtr control sections, each nbins
 * long, and the constructor rejects any list whose profile length differs. optimizeExpCtr filters
 * and prunes both lists and builds a Hotelling observer from them. It then balances the experiment
 * and control halves, rescales the filter, shifts it to zero mean and smooths it.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.MatchedFilters;

public class PKSOptimizePositiveAndNegatives {

    private final ProfileList posProfiles;
    private final ProfileList negProfiles;
    private final int nbins;
    private final int nExp;
    private final int nCtr;
    private final int minPeaks;
    private final int nAll;
    private ProfileList positives;
    private ProfileList negatives;

    public PKSOptimizePositiveAndNegatives(ProfileList posProfiles, ProfileList negProfiles, int nbins, int nExp, int nCtr, int minPeaks) {
        this.nbins = nbins;
        this.nExp = nExp;
        this.nCtr = nCtr;
        this.minPeaks = minPeaks;
        this.nAll = nExp + nCtr;
        this.posProfiles = posProfiles;
        // A null negative list becomes an empty list of the expected length, so the size check
        // passes and clustering later returns it unchanged.
        this.negProfiles = negProfiles == null ? new ProfileList(nAll * nbins) : negProfiles;
        this.positives = new ProfileList(this.posProfiles.getProfileSize());
        this.negatives = new ProfileList(this.negProfiles.getProfileSize());
        if (this.posProfiles.getProfileSize() != nAll * nbins || this.positives.getProfileSize() != nAll * nbins) {
            throw new IllegalStateException("Inconsistent profile size: expected: " + (nAll * nbins) + " , found: " + this.posProfiles.getProfileSize());
        }
        if (this.negProfiles.getProfileSize() != nAll * nbins || this.negatives.getProfileSize() != nAll * nbins) {
            throw new IllegalStateException("Inconsistent profile size: expected: " + (nAll * nbins) + " , found: " + this.negProfiles.getProfileSize());
        }
    }

    /**
     * Do the optimization
     */
    public final DSPChunk optimizeExpCtr() {
        return optimizeMahaPN(0.05);
    }

    final DSPChunk optimizeMahaPN(double alpha) {
        if (this.nExp * this.nbins + this.nCtr * this.nbins < this.positives.getProfileSize()) {
            throw new IllegalArgumentException();
        }
        positives = posProfiles.getFiltered(new Predicate<double[]>() {
            @Override
            public boolean isSatisfiedBy(double[] pp) {
                // Keeps profiles whose mean per experiment sample is at least the mean per control
                // sample; with nExp=2, nCtr=1, experiment sum 10 and control sum 6, 5 < 6 and the
                // profile is dropped.
                double expCov = LinearAlgebra.sum(pp, 0, nExp * nbins) / nExp;
                double ctrCov = LinearAlgebra.sum(pp, nExp * nbins, pp.length) / nCtr;
                return expCov >= ctrCov;
            }
        });

        // With too few survivors, every positive profile is used again instead.
        if (positives.size() < this.minPeaks) {
            positives = posProfiles;
        }

        positives = positives.getBestClusterRepresentatives(alpha, this.minPeaks);
        negatives = this.negProfiles.getBestClusterRepresentatives(alpha, this.minPeaks);

        DSPChunk hf = MatchedFilters.buildHotellingObserver(positives, negatives);

        double sE = LinearAlgebra.pNorm(hf.data, 0, this.nExp * this.nbins, 1.0);
        double sC = LinearAlgebra.pNorm(hf.data, this.nExp * this.nbins, hf.data.length, 1.0);

        // Rebalances only when the two 1-norms are within a factor of ten; a zero or NaN norm
        // makes the log infinite or NaN and skips the branch. With sE=2 and sC=1, totS=3, so the
        // experiment half is divided by 2/3 and the control half by 1/3.
        if (Math.abs(Math.log10(sE / sC)) <= 1.0) {
            double totS = 2 * sE - sC;
            LinearAlgebra.divideVector(hf.data, 0, this.nExp * this.nbins, sE / totS);
            LinearAlgebra.divideVector(hf.data, this.nExp * this.nbins, hf.data.length, sC / totS);
        }

        double maxE = LinearAlgebra.max(hf.data, 0, this.nExp * this.nbins);
        // When the experiment section's maximum lies in (0.001, 1), the whole filter is scaled so
        // that maximum becomes 1; other maxima are left alone.
        if (maxE > 0.001 && maxE < 1) {
            LinearAlgebra.divideVector(hf.data, maxE);
        }

        LinearAlgebra.add(hf.data, -LinearAlgebra.mean(hf.data), 0, hf.data.length);
        hf = updateFilter(hf);
        return hf;
    }

    private DSPChunk updateFilter(DSPChunk hotellingObserver) {
        // Width-5 smoothing is skipped when there are 10 or fewer bins.
        if (this.nbins > 10) {
            PKSTools.smoothFilter(hotellingObserver, 5, this.nbins);
        }
        return hotellingObserver;
    }

}
