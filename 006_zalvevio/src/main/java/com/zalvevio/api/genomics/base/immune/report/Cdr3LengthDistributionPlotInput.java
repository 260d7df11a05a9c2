/*
 * Holds the settings for a CDR3 length histogram plot: the chain, one or more named frequency
 * distributions to overlay, whether bars show counts or frequencies, the title, the length window
 * and a bucket cap. Instances come only from the nested Builder. begin() creates the builder, and
 * the setters may be called in any order, except that frequencyDistribution needs the chain set
 * first. finish() checks the required fields and fills in defaults. ImmuneRepertoirePlots reads
 * the finished object to build one histogram series per named distribution.
 */
package com.zalvevio.api.genomics.base.immune.report;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;

import java.util.Collection;
import java.util.Collections;

public class Cdr3LengthDistributionPlotInput {
    // Required
    private final ComparableChain chain;
    /**
     * Each pair is a series name and its distribution. The collection is stored as passed, and its
     * size decides the default plot mode in finish().
     */
    private final Collection<Pair<String, FrequencyDistribution>> namedFrequencyDistributions;
    // Optional
    private final DistributionPlotMode distributionPlotMode;
    private final String title;
    private final long min;
    private final long max;
    private final int maxBucketCount;

    private Cdr3LengthDistributionPlotInput(ComparableChain chain, Collection<Pair<String, FrequencyDistribution>> namedFrequencyDistributions, DistributionPlotMode distributionPlotMode, String title, long min, long max, int maxBucketCount) {
        this.chain = chain;
        this.namedFrequencyDistributions = namedFrequencyDistributions;
        this.distributionPlotMode = distributionPlotMode;
        this.title = title;
        this.min = min;
        this.max = max;
        this.maxBucketCount = maxBucketCount;
    }

    public ComparableChain getChain() {
        return chain;
    }

    public Collection<Pair<String, FrequencyDistribution>> getNamedFrequencyDistributions() {
        return namedFrequencyDistributions;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whether the plots show counts or frequencies
     */
    public DistributionPlotMode getDistributionPlotMode() {
        return distributionPlotMode;
    }

    /**
     * Minimum allowed distribution value. Values under this minimum are ignored.
     */
    public long getMin() {
        return min;
    }

    /**
     * Maximum allowed distribution value. Values after this maximum are ignored.
     */
    public long getMax() {
        return max;
    }

    /**
     * Maximum number of buckets to return.
     */
    public int getMaxBucketCount() {
        return maxBucketCount;
    }


    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private ComparableChain chain;
        private Collection<Pair<String, FrequencyDistribution>> namedFrequencyDistributions;
        private DistributionPlotMode distributionPlotMode;
        private String title;
        /**
         * The defaults of 15 and 60 equal ImmuneRepertoirePlots.MIN_CDR3_SUMMARY_LENGTH and
         * MAX_CDR3_SUMMARY_LENGTH but are separate literals, so changing one does not change the
         * other.
         */
        private long min = 15L;
        private long max = 60L;
        /**
         * Integer.MAX_VALUE leaves the bucket count effectively uncapped unless a caller sets a
         * limit.
         */
        private int maxBucketCount = Integer.MAX_VALUE;

        public Builder chain(ComparableChain chain) {
            this.chain = chain;
            return this;
        }
        public Builder namedFrequencyDistributions(Collection<Pair<String, FrequencyDistribution>> namedFrequencyDistributions) {
            this.namedFrequencyDistributions = namedFrequencyDistributions;
            return this;
        }
        /**
         * Shortcut for a single series. The series is named after the chain, so the chain must
         * already be set, and the call replaces any collection given earlier.
         */
        public Builder frequencyDistribution(FrequencyDistribution frequencyDistribution) {
            if (chain == null) throw new IllegalStateException("The chain must be set first");
            this.namedFrequencyDistributions = Collections.singletonList(Pair.of(chain.getName(), frequencyDistribution));
            return this;
        }
        public Builder distributionPlotMode(DistributionPlotMode distributionPlotMode) {
            this.distributionPlotMode = distributionPlotMode;
            return this;
        }
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        public Builder min(long min) {
            this.min = min;
            return this;
        }
        public Builder max(long max) {
            this.max = max;
            return this;
        }
        public Builder maxBucketCount(int maxBucketCount) {
            this.maxBucketCount = maxBucketCount;
            return this;
        }

        /**
         * Defaults are written back into the builder fields, so a second finish() on the same
         * builder keeps the title and plot mode chosen by the first call.
         */
        public Cdr3LengthDistributionPlotInput finish() {
            if (this.chain == null) throw new IllegalStateException("A chain must be given");
            // The default title is filled in before the distributions are checked, so it is set
            // even when the check below throws.
            if (this.title == null) this.title = ImmuneRepertoirePlots.getCdr3LengthDistributionPlotTitle(chain);
            if (this.namedFrequencyDistributions == null) throw new IllegalStateException("Frequency distributions must be given");
            // With several series the default is FREQUENCY, so each series is divided by its own
            // total and series of different sizes share one scale. One series, or an empty
            // collection, defaults to COUNT.
            if (this.distributionPlotMode == null) {
                if (this.namedFrequencyDistributions.size() > 1) {
                    this.distributionPlotMode = DistributionPlotMode.FREQUENCY;
                } else {
                    this.distributionPlotMode = DistributionPlotMode.COUNT;
                }
            }
            return new Cdr3LengthDistributionPlotInput(chain, namedFrequencyDistributions, distributionPlotMode, title, min, max, maxBucketCount);
        }

    }



}
