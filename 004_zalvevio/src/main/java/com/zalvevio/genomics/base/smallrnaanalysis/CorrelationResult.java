/*
 * Holds the output of a correlation run: the sample names, a collection of directed sample-pair
 * correlations, and a map from sample name to a set of entry names. Pairs are looked up by a
 * linear scan over the collection.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.util.CreateMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CorrelationResult {
    private final List<String> sampleNames;

    private final Collection<CorrelationResult.Correlation> correlations;

    public Map<String, Set<String>> getEntryNames() {
        return entryNames;
    }

    /**
     * Filled in the constructor with putAll, which copies the keys into this map but keeps the
     * caller's set objects.
     */
    private final Map<String, Set<String>> entryNames = CreateMap.of();

    public CorrelationResult(List<String> sampleNames, Collection<CorrelationResult.Correlation> correlations, Map<String, Set<String>> entryNames) {
        this.sampleNames = sampleNames;
        this.correlations = correlations;
        this.entryNames.putAll(entryNames);
    }

    public List<String> getSampleNames() {
        return sampleNames;
    }

    public static class Correlation {
        private final String firstName;

        private final String secondName;

        private final double correlation;

        public Correlation(String firstName, String secondName, double correlation) {
            this.firstName = firstName;
            this.secondName = secondName;
            this.correlation = correlation;
        }

        public double getCorrelation() {
            return correlation;
        }

        /**
         * Turns an undefined correlation (NaN) into 0 for callers that need a plain number.
         */
        public double getCorrelationOrZero() {
            return Double.isNaN(correlation) ? 0.0d : correlation;
        }
    }

    public CorrelationResult.Correlation findCorrelation(String firstName, String secondName) {
        for (Correlation c : correlations) {
            if (firstName.equals(c.firstName) && secondName.equals(c.secondName)) {
                return c;
            }
        }
        // Order matters: a pair is found only if it was stored with firstName first.
        throw new IllegalArgumentException("No entry for " + firstName + " vs " + secondName);
    }

    /**
     * Counts samples, not correlation entries.
     */
    public int size() {
        return sampleNames.size();
    }
}
