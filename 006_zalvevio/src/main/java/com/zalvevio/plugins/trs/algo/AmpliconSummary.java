package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Map;
import java.util.TreeMap;

/**
 *
 * class providing amplicon summary information
 * 
 */
public class AmpliconSummary implements Cleanupable{

    /**
     * maximum length for array, will determine how amplicons with a length beyond this will be plotted
     */
    public static final int MAX_LENGTH_COVERAGE = 100;
    /**
     * normalized length of the normalized-length plot
     */
    public static final int NORMALIZED_LENGTH = 100;

    private final Feature amplicon;
    private final String ampliconRegionUserString;
    private final long numberOfReads;
    private final long numberOfBases;
    private final double gc;
    private final FrequencyDistribution coverageFrequency;
    private final CoverageData data;
    /**
     * Key = first position of each interval in the region, value = index in the coverage data of that position.
     * Sorted by position in region (key).
     */
    private final TreeMap<Integer, Integer> mainPosToDataIndexAdder = new TreeMap<>();

    /**
     * The coverage data is indexed from 0 across the amplicon's intervals laid end to end. This
     * summary takes over its cleanup.
     */
    public AmpliconSummary(Feature amplicon, int readCount, long numberOfBases, double gc, CoverageData coverageData) {
        this.amplicon = amplicon;
        this.ampliconRegionUserString = amplicon.getRegion().toUserString();
        this.numberOfReads = readCount;
        this.gc = gc;
        // Computed once here. Statistics built on this distribution do not see later additions to
        // coverageData, but getCoverage and the iterators read the live data.
        this.coverageFrequency = coverageData.getCoverageDistribution(CoverageData.Orientation.BOTH);
        this.numberOfBases = numberOfBases;
        this.data = coverageData;
        int dataIndex = 0;
        // Each interval's first position maps to its starting offset in the data. For intervals
        // 100..109 and 200..204 the map is {100→0, 200→10}.
        for (Interval interval : amplicon.getRegion()) {
            mainPosToDataIndexAdder.put(interval.getFirstPos().getMin(), dataIndex);
            dataIndex += interval.getMaxLength();
        }
        
    }

    /**
     * Get the amplicon length, in bases
     */
    public int getAmpliconLength() {
        return amplicon.getRegion().getSize();
    }

    /**
     * Is the amplicon not covered at all?
     */
    public boolean isAmpliconNotCovered() {
        return coverageFrequency.getCount(0L) == coverageFrequency.getCummulativeCount();
    }

    /**
     * 
     * @param value
     * @return true, if all bases of the amplicon are covered at or above the value
     */
    public boolean isAmpliconCoveredAtOrAboveValue(int value) {
        // Any value below 1 counts as met without looking at the data.
        if (value < 1) {
            return true;
        }
        // The cumulative count up to value - 1 counts positions below value. Zero means none fall
        // short.
        return coverageFrequency.getCummulativeCount(value - 1) == 0L;
    }

    /**
     * 
     * @param coverage
     * @return sum of length: coverage >= coverage
     */
    public int getAmpliconLengthCovered(int coverage) {
        int total = (int) coverageFrequency.getCummulativeCount();
        if (coverage < 1) {
            return total;
        }
        // For 100 positions where 20 are below coverage 5, the result for 5 is 80.
        return total - (int) coverageFrequency.getCummulativeCount(coverage - 1);
    }

    /**
     * 
     * @return sum of length: coverage = 0
     */
    public int getAmpliconLengthNotCovered() {
        // With no positions recorded, the whole region length is reported as uncovered.
        if (coverageFrequency.isEmpty()) {
            return getAmpliconLength();
        }
        return (int) coverageFrequency.getCount(0L);
    }

    /**
     * 
     * @param value
     * @return percentage covered >= value
     */
    public int getPercentageOfAmpliconCoveredAtOrAboveValue(int value) {
        if (value < 1) {
            return 100;
        }
        int total = (int) coverageFrequency.getCummulativeCount();
        if (total == 0) {
            return 0;
        }
        // Integer division truncates. For 2 of 3 positions this gives 200 / 3 = 66.
        int result = 100 * (total - (int) coverageFrequency.getCummulativeCount(value - 1)) / total;
        return result;
    }

    /**
     * Gets the coverage at a main position
     * @param mainPos
     * @return The coverage
     */
    public int getCoverage(int mainPos){
        // mainPos must lie inside one of the amplicon's intervals. A position before the first
        // interval has no floor entry. With the map {100→0, 200→10}, position 202 maps to 202 -
        // 200 + 10 = 12.
        Map.Entry<Integer, Integer> mainPosAndDataIndexAdder = mainPosToDataIndexAdder.floorEntry(mainPos);
        final int dataIndex = mainPos - mainPosAndDataIndexAdder.getKey() + mainPosAndDataIndexAdder.getValue();        
        return data.getCoverage(dataIndex, CoverageData.Orientation.BOTH);
    }
    
    /**
     * 
     * @return amplicon name
     */
    public String getAmpliconName() {
        return amplicon.getName();
    }

    /**
     * 
     * @return amplicon type
     */
    public String getAmpliconType() {
        return amplicon.getType();
    }

    /**
     * 
     * @return amplicon region a human-readable string
     */
    public String getAmpliconRegion() {
        return ampliconRegionUserString;
    }

    /**
     * 
     * @return region of amplicon
     */
    public Region getRegion() {
        return amplicon.getRegion();
    }

    /**
     * 
     * @return frequency distribution (combined) of the coverage
     */
    public FrequencyDistribution getCoverageFrequency() {
        return coverageFrequency;
    }

    /**
     * 
     * @return number of reads mapped to this amplicon
     */
    public long getNumberOfReads() {
        return numberOfReads;
    }

    /**
     * 
     * @return number of bases mapped to this amplicon
     */
    public long getNumberOfBases() {
        return numberOfBases;
    }

    /**
     * 
     * @return ratio of g/c bases
     */
    public double getGCRatio() {
        return gc;
    }

    /**
     * 
     * @return min (combined) coverage
     */
    public int getMinCoverage() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getMin().intValue();
    }

    /**
     * 
     * @return max (combined) coverage
     */
    public int getMaxCoverage() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getMax().intValue();
    }

    /**
     * 
     * @return average (combined) coverage
     */
    public double getMeanCoverage() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getAverage();
    }

    /**
     * 
     * @return average (combined) coverage excluding 0-regions
     */
    public double getMeanCoverageExludingNoCoverageRegion() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getExcluding(0L).getAverage();
    }

    /**
     * 
     * @return median (combined) coverage
     */
    public double getMedianCoverage() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getMedian();
    }

    /**
     * 
     * @return median (combined) coverage excluding 0-regions
     */
    public double getMedianCoverageExcludingNoCoverageRegion() {
        if (coverageFrequency.isEmpty()) {
            return 0;
        }
        return coverageFrequency.getExcluding(0L).getMedian();
    }

    @Override
    public void cleanup() {
        // Releases the shared coverage data, which getCoverageData also hands out.
        if (data != null) {
            data.cleanup();
        }
    }

    /**
     * 
     * @return combined coverage for amplicon
     */
    public CoverageData getCoverageData() {
        return data;
    }

    /**
     * 
     * @return amplicon object
     */
    public Feature getAmplicon() {
        return amplicon;
    }

    /**
     * Iterates the positions of the amplicon
     */
    public IntegerIterator getMainPositionIterator(){
        return TargetRegionsStatisticsTool.getMainPositionIterator(amplicon.getRegion());
    }
    
    ByteIterator getMainSymbolIterator(BulkByteIterator symbolSourceIterator){
        return TargetRegionsStatisticsTool.getSymbolIterator(amplicon.getRegion(), symbolSourceIterator);
    }
    
    /**
     * Iterates the coverage values of the amplicon
     */
    public IntegerIterator getMainCoverageIterator(){
        // On the minus strand values come from the last index down to 0, and otherwise from 0
        // upward. Each call returns a new iterator with its own cursor. next() throws
        // IllegalStateException once it is exhausted.
        if(amplicon.getRegion().getStrand() == Region.Strand.MINUS){
            return new IntegerIterator(){

                int start = data.getSize()-1;
                @Override
                public int next() {
                    if(!hasNext()) throw new IllegalStateException("No such element");
                    return data.getCoverage(start--, CoverageData.Orientation.BOTH);
                }

                @Override
                public boolean hasNext() {
                    return start >= 0;
                }  
            };
        }
        else{
            return new IntegerIterator(){

                int start = 0;
                @Override
                public int next() {
                    if(!hasNext()) throw new IllegalStateException("No such element");
                    return data.getCoverage(start++, CoverageData.Orientation.BOTH);
                }

                @Override
                public boolean hasNext() {
                    return start < data.getSize();
                }  
            };
        }
    }
}
