package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

/**
 *
 * Stores coverage for a (normally) single amplicon. Coverage values are stored as ints.
 * Sizes above MAX_ARRAY_SIZE are stored in IoArrays instead of plain arrays.
 * 
 */
public class CoverageData implements Cleanupable{
    /**
     * Exactly one triple, arrays or IoArrays, is non-null, as chosen by useIoArray. Every accessor
     * branches on that flag.
     */
    final int[] forwardCoverage;
    final int[] reverseCoverage;
    final int[] totalCoverage;

    final IoArray.Session.Int forwardCoverageIoArray;
    final IoArray.Session.Int reverseCoverageIoArray;
    final IoArray.Session.Int totalCoverageIoArray;
    final boolean useIoArray;
    final int size;

    static final int MAX_ARRAY_SIZE = 100000;

    /**
     * Denotes orientation of coverage on the reference
     */
    public enum Orientation {
        /**
         * Plus/Top strand
         */
        FORWARD,
        /**
         * Minus/Bottom strand
         */
        REVERSE,
        /**
         * Plus or minus strand
         */
        BOTH
    };

    /**
     * Constructor
     * @param size The size of the coverage. Must be positive. Ioarrays are used when the size is above a certain limit.
     */
    public CoverageData(int size) {
        // Up to 100000 positions the three tracks are plain int arrays. Above that they are
        // IoArrays.
        if (size > MAX_ARRAY_SIZE) {
            this.forwardCoverageIoArray = IoArrayFactory.createIntArray(size).createSession();
            this.reverseCoverageIoArray = IoArrayFactory.createIntArray(size).createSession();
            this.totalCoverageIoArray = IoArrayFactory.createIntArray(size).createSession();
            this.forwardCoverage = null;
            this.reverseCoverage = null;
            this.totalCoverage = null;
            useIoArray = true;
        } else {
            this.forwardCoverage = new int[size];
            this.reverseCoverage = new int[size];
            this.totalCoverage = new int[size];
            this.forwardCoverageIoArray = null;
            this.reverseCoverageIoArray = null;
            this.totalCoverageIoArray = null;
            useIoArray = false;
        }
        this.size = size;
    }

    @Override
    public void cleanup() {
        // Only IoArrays are released. Plain arrays need no cleanup.
        if (useIoArray) {
            forwardCoverageIoArray.getIoArray().cleanup();
            reverseCoverageIoArray.getIoArray().cleanup();
            totalCoverageIoArray.getIoArray().cleanup();
        }
    }
    
    /**
     * Add additional total coverage. No check errors.
     * @param position
     */
    public void addTotal(int position) {
        // The three tracks are independent. Adding forward or reverse coverage does not update the
        // total, so callers add to the total themselves.
        if (useIoArray) {
            totalCoverageIoArray.add(position, 1);
        } else {
            totalCoverage[position]++;
        }
    }
    
    /**
     * position must be in 0..size-1, and no check is made here.
     */
    public void addTotal(int position, int coverage) {
        if (useIoArray) {
            totalCoverageIoArray.add(position, coverage);
        } else {
            totalCoverage[position] += coverage;
        }
    }

    /**
     * Add additional forward coverage. No error checks.
     * @param position
     */
    public void addForward(int position) {
        if (useIoArray) {
            forwardCoverageIoArray.add(position, 1);
        } else {
            forwardCoverage[position]++;
        }
    }
    
    public void addForward(int position, int coverage) {
        if (useIoArray) {
            forwardCoverageIoArray.add(position, coverage);
        } else {
            forwardCoverage[position] += coverage;
        }
    }

    /**
     * Add additional reverse coverage. No error checks
     * @param position
     */
    public void addReverse(int position) {
        if (useIoArray) {
            reverseCoverageIoArray.add(position, 1);
        } else {
            reverseCoverage[position]++;
        }
    }
    
    public void addReverse(int position, int coverage) {
        if (useIoArray) {
            reverseCoverageIoArray.add(position, coverage);
        } else {
            reverseCoverage[position] += coverage;
        }
    }

    /**
     * Get coverage at position
     * @param position
     * @param orientation
     * @return The coverage
     */
    public int getCoverage(int position, Orientation orientation) {
        switch (orientation) {
            case FORWARD:
                if (useIoArray) {
                    return forwardCoverageIoArray.get(position);
                } else {
                    return forwardCoverage[position];
                }
            case REVERSE:
                if (useIoArray) {
                    return reverseCoverageIoArray.get(position);
                } else {
                    return reverseCoverage[position];
                }
            // BOTH falls through to here and reads the total track.
            default:
                if (useIoArray) {
                    return totalCoverageIoArray.get(position);
                } else {
                    return totalCoverage[position];
                }
        }
    }

    /**
     * Get coverage distribution
     * @param orient
     * @return the distribution of coverage values over all positions
     */
    public FrequencyDistribution getCoverageDistribution(Orientation orient) {
        FrequencyDistribution fd = new FrequencyDistribution();
        // One sample per position, so the distribution's cumulative count equals size.
        for (int i = 0; i < size; i++) {
            fd.add(getCoverage(i, orient));
        }
        return fd;
    }

    /**
     * Get coverage normalized to length NORMALIZED_LENGTH (100)
     * If there are less values, the positions are repeated.
     * @param orientation
     * @return An int vector where the sequence has been propotionally rescaled to 100
     */
    public int[] getLengthNormalizedCoverage(Orientation orientation){
        // Downsampling: position i goes to bin round(i / binsize). A bin's truncated mean is
        // written when the next bin starts, at index - 1. With size 200 (binsize 2), entry 1 is
        // the mean of positions 1 and 2.
        if(AmpliconSummary.NORMALIZED_LENGTH < size){
            int[] coverageArray = new int[AmpliconSummary.NORMALIZED_LENGTH];
            double binsize = size/(double)AmpliconSummary.NORMALIZED_LENGTH;
            int cov = 0;
            int bp = 0;
            int index = 0;
            int lastIndex = 0;
            for(int i = 0; i<size;++i){
                index = (int)Math.round(i/binsize);
                if(index == lastIndex){
                    cov += getCoverage(i,orientation);
                    ++bp;
                }else{
                    coverageArray[index-1] = cov/bp;
                    cov = getCoverage(i, orientation);
                    bp = 1;
                    lastIndex = index;
                }
            }
            return coverageArray;
        }else if(AmpliconSummary.NORMALIZED_LENGTH > size){
            int[] coverageArray = new int[AmpliconSummary.NORMALIZED_LENGTH];
            double binsize = size/(double)AmpliconSummary.NORMALIZED_LENGTH;
            for(int i = 0; i<size;++i){
                int bin1 = (int)Math.round(i/binsize);
                int bin2 = (int)Math.round((i+1)/binsize);
                 for(int x = bin1; x<bin2;++x){
                    coverageArray[x] = getCoverage(i,orientation);
                }
            }
            return coverageArray;
        } else{
            // Size exactly 100 is copied one to one.
            int[] coverageArray = new int[AmpliconSummary.NORMALIZED_LENGTH];
            for(int i = 0; i<AmpliconSummary.NORMALIZED_LENGTH;++i){
                coverageArray[i] = getCoverage(i,orientation);
            }
            return coverageArray;
        }
    }

    /**
     * Get start portion of plot, up to length MAX_LENGTH_COVERAGE
     * @param orientation
     * @return array with the start portion
     */
    public int[] getStartCoverage(Orientation orientation) {
        // For sizes below 100 the whole track is returned, so the array can be shorter than 100.
        final int length = Math.min(size, AmpliconSummary.MAX_LENGTH_COVERAGE);
        int[] coverageArray = new int[length];
        for (int i = 0; i < length; i++) {
            coverageArray[i] = getCoverage(i, orientation);
        }
        return coverageArray;
    }

    /**
     * Get end portion of plot, up to length MAX_LENGTH_COVERAGE
     * @param orientation
     * @return array with the end portion
     */
    public int[] getEndCoverage(Orientation orientation) {
        final int length = Math.min(size, AmpliconSummary.MAX_LENGTH_COVERAGE);
        int[] coverageArray = new int[length];
        // For size 250 this covers positions 150..249.
        final int startPos = size - length;
        for (int i = length - 1; i >= 0; i--) {
            coverageArray[i] = getCoverage(i + startPos, orientation);
        }
        return coverageArray;
    }
    
    @Override
    public String toString() {
        return "[Coverage data] size="+size;
    }

    /**
     * Get the size of coverage
     * @return The size of the coverage vector
     */
    public int getSize(){
        return size;
    }

}
