/*
 * Wraps one feature's coverage result: the feature with its merged region, its unique read count,
 * covered bases, symbol fraction and the per-position `CoverageData`. The constructor builds a
 * frequency distribution of the both-strand counts once, and all the summary getters derive from
 * it. `cleanup` passes release on to the coverage data. `coverageIterator` returns the
 * per-position counts in ascending position order whatever the strand.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public class FeatureCoverage implements Cleanupable {
    /**
     * Number of bins that `CoverageData` uses for binned, first and last counts.
     */
    public static final int BIN_COUNT = 100;
    public static final int PERCENT = 100;

    private final Feature feature;
    private final long uniqueReads;
    private final long coveredBases;
    private final double fraction;
    private final FrequencyDistribution distribution;
    private final CoverageData coverageData;

    public FeatureCoverage(final Feature feature, final int uniqueReads, final long coveredBases, final double fraction,
            final CoverageData coverageData) {
        this.feature = feature;
        this.uniqueReads = uniqueReads;
        this.fraction = fraction;
        // Built once here, so counts added to `coverageData` afterwards are not reflected in the
        // distribution-based getters.
        this.distribution = coverageData.getDistribution(CoverageData.Direction.BOTH);
        this.coveredBases = coveredBases;
        this.coverageData = coverageData;
    }

    public int getRegionSize() {
        return feature.getRegion().getSize();
    }

    public boolean isCoveredEverywhere() {
        return distribution.getCount(0L) == distribution.getCummulativeCount();
    }

    public boolean isUncoveredUpTo(int position) {
        if (position < 1) {
            return true;
        }
        return distribution.getCummulativeCount(position - 1) == 0;
    }

    /**
     * Subtracts the cumulative count up to `coverage - 1` from the grand total; any threshold
     * below 1 returns the total.
     */
    public int getCountAtLeast(int coverage) {
        int common = (int)distribution.getCummulativeCount();
        if (coverage < 1) {
            return common;
        }
        return common - (int)distribution.getCummulativeCount(coverage - 1);
    }

    public int getZeroCount() {
        // An empty distribution means no positions were recorded, so the whole region size is
        // reported as uncovered.
        if (distribution.isEmpty()) return getRegionSize();
        return (int)distribution.getCount(0L);
    }

    public int getPercentAtLeast(int coverage) {
        if (coverage < 1) {
            return PERCENT;
        }
        int common = (int)distribution.getCummulativeCount();
        if (common == 0) {
            return 0;
        }
        // Integer division truncates the result. With 200 positions of which 150 reach the
        // threshold, the result is 75; a distribution with no positions gives 0.
        return (PERCENT*(common-(int)distribution.getCummulativeCount(coverage-1))) / common;
    }

    public String getName() {
        return feature.getName();
    }

    public String getType() {
        return feature.getType();
    }

    public String getRegionText() {
        return feature.getRegion().toUserString();
    }

    public Region getRegion() {
        return feature.getRegion();
    }

    public FrequencyDistribution getDistribution() {
        return distribution;
    }

    public long getUniqueReads() {
        return uniqueReads;
    }

    public long getCoveredBases() {
        return coveredBases;
    }

    public double getFraction(){
        return fraction;
    }

    public int getMinCoverage() {
        if (distribution.isEmpty()) return 0;
        return distribution.getMin().intValue();
    }

    public int getMaxCoverage() {
        if (distribution.isEmpty()) return 0;
        return distribution.getMax().intValue();
    }

    public double getAverageCoverage() {
        if (distribution.isEmpty()) return 0;
        return distribution.getAverage();
    }

    public double getAverageCoverageExcludingZero() {
        if (distribution.isEmpty()) return 0;
        return distribution.getExcluding(0L).getAverage();
    }

    public double getMedianCoverage() {
        if (distribution.isEmpty()) return 0;
        return distribution.getMedian();
    }

    public double getMedianCoverageExcludingZero() {
        if (distribution.isEmpty()) return 0;
        return distribution.getExcluding(0L).getMedian();
    }

    public void cleanup() {
        if (coverageData != null) {
            coverageData.cleanup();
        }
    }

    public CoverageData getCoverageData() {
        return coverageData;
    }

    public Feature getFeature() {
        return feature;
    }

    public IntegerIterator positionIterator() {
        return RegionSequenceTools.getPositionIterator(feature.getRegion());
    }

    public ByteIterator symbolIterator(final SymbolSource symbolSource) {
        return RegionSequenceTools.getSymbolIterator(feature.getRegion(), symbolSource);
    }

    public IntegerIterator coverageIterator() {
        // `calculate` stored minus-strand counts flipped, so walking from the last index back to 0
        // yields counts in ascending sequence position order, as on the plus strand.
        if (feature.getRegion().getStrand() == Region.Strand.MINUS) {
            return new IntegerIterator() {
                int position = coverageData.getSize() - 1;
                public int next() {
                    if (!hasNext()) {
                        throw new IllegalStateException("No such element");
                    }
                    return coverageData.getCount(position--, CoverageData.Direction.BOTH);
                }
                public boolean hasNext() {
                    return position >= 0;
                }
            };
        }
        else {
            return new IntegerIterator() {
                int position = 0;
                public int next() {
                    if (!hasNext()) {
                        throw new IllegalStateException("No such element");
                    }
                    return coverageData.getCount(position++, CoverageData.Direction.BOTH);
                }
                public boolean hasNext() {
                    return position < coverageData.getSize();
                }
            };
        }
    }
}
