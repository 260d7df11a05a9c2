/*
 * Builds a detection kernel from two sets of binned profiles, where each profile holds nExp
 * experiment blocks followed by nCtr control blocks of nbins values each. The constructor requires
 * every profile length to equal (nExp+nCtr)*nbins, and it substitutes an empty list when no
 * negatives are given. optimizeExpCtr calls optimizeMahaPN. That method filters the positives by
 * experiment-versus-control level, trims both sets by Mahalanobis distance, and builds a Hotelling
 * observer. It then rescales and centres the observer's weights and smooths them. The positives
 * and negatives fields are replaced on every call.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.MatchedFilters;

/*
 * Optimal kernel for peak detection.
 */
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
        

    public PKSOptimizePositiveAndNegatives(
            ProfileList posProfiles,
            ProfileList negProfiles,
            int nbins, int nExp, int nCtr, int minPeaks) {
        this.nbins = nbins;
        this.nExp = nExp;
        this.nCtr = nCtr;
        this.minPeaks = minPeaks;
        this.nAll = nExp+nCtr;
        this.posProfiles = posProfiles;
        // An empty list of the expected size keeps the size check below passing, and trimming
        // returns such a list unchanged.
        this.negProfiles = negProfiles != null ? negProfiles : new ProfileList(nAll*nbins);
        this.positives = new ProfileList(this.posProfiles.getProfileSize());
        this.negatives = new ProfileList(this.negProfiles.getProfileSize());
        // For example, with nExp=2, nCtr=1 and nbins=50, every profile must have length 150, or
        // construction fails.
        if(this.posProfiles.getProfileSize() != nAll*nbins || this.positives.getProfileSize() != nAll*nbins) {
            throw new IllegalStateException("Inconsistent profile size: expected: "+(nAll*nbins)+" , found: "+this.posProfiles.getProfileSize());
        }
        if(this.negProfiles.getProfileSize() != nAll*nbins || this.negatives.getProfileSize() != nAll*nbins) {
            throw new IllegalStateException("Inconsistent profile size: expected: "+(nAll*nbins)+" , found: "+this.negProfiles.getProfileSize());
        }
    }

    public final DSPChunk optimizeExpCtr() {        
        // The tail probability for outlier trimming is fixed at 0.05 here.
        return optimizeMahaPN(0.05d);        
    }

    /**
     * <p>
     * Finds the optimal kernel.
     * </p>
     * <p>Trims outlying profiles by their Mahalanobis distance before building the kernel.</p>
     *
     * @param d tail probability used when trimming outlying profiles.
     *
     * @return the classification kernel built from the trimmed profiles.
     */
    final DSPChunk optimizeMahaPN(final double d) {
        if (nExp * nbins + nCtr * nbins < this.positives.getProfileSize()) {
            throw new IllegalArgumentException();
        }
        positives = posProfiles.getFiltered(new Predicate<double[]>() {
            @Override
            public boolean isSatisfiedBy(double[] x) {
                // The per-block average of the experiment part must reach that of the control
                // part. For example, with nExp=2, nCtr=1 and nbins=3, the first 6 values summed
                // and divided by 2 are compared with the last 3 summed and divided by 1.
                return LinearAlgebra.sum(x, 0, nExp * nbins) / nExp >= LinearAlgebra.sum(x, nExp * nbins, x.length) / nCtr;
            }
        });
        if (positives.size()<minPeaks){
    		//too few profiles passed the filter, fall back to all of them
        	positives = posProfiles;
    	}

        // Trimming keeps at least minPeaks profiles when that many exist, so the observer always
        // gets a minimum sample.
        positives = positives.getBestClusterRepresentatives(d, minPeaks);
        negatives = negProfiles.getBestClusterRepresentatives(d, minPeaks); 
        DSPChunk w = MatchedFilters.buildHotellingObserver(this.positives, this.negatives);

        // negWeight is the L1 norm of the experiment part of the weights, and posWeight is the L1
        // norm of the control part.
        double negWeight = LinearAlgebra.pNorm(w.data, 0, nExp * nbins, 1);
        double posWeight = LinearAlgebra.pNorm(w.data, nExp * nbins, w.data.length, 1);
        //rebalance the two parts only when their weights are within a factor of ten
        if (Math.abs(Math.log10(negWeight / posWeight)) <= 1) {
            // After both divisions, each part's L1 norm equals fact. For example, negWeight=2 and
            // posWeight=1 give fact=3, so the experiment part is scaled by 1.5 and the control
            // part by 3.
            double fact = 2 * negWeight - posWeight;
            LinearAlgebra.divideVector(w.data, 0, nExp * nbins, negWeight / fact);
            LinearAlgebra.divideVector(w.data, nExp * nbins, w.data.length, posWeight / fact);
        }
        // Only the experiment part's maximum is used. Scaling happens only when it lies strictly
        // between 0.001 and 1, and then that peak becomes exactly 1.
        double max = LinearAlgebra.max(w.data, 0, nExp * nbins);
        if (max > 1e-3 && max < 1) {
            LinearAlgebra.divideVector(w.data, max);
        }
        // Subtracting the mean makes the weights sum to zero, so a flat input yields a zero
        // response.
        double mn = LinearAlgebra.mean(w.data);
        LinearAlgebra.add(w.data, -mn, 0, w.data.length);
        return updateFilter(w);
    }

    //smooth the filter when there are enough bins
    private DSPChunk updateFilter(DSPChunk h) {
        if (this.nbins > 10) {
            PKSTools.smoothFilter(h, 5, this.nbins);
        }
        return h;
    }
    
    
}
