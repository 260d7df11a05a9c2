/*
 * Counts, per trimming method, how often each trim result occurred, and exposes the totals as
 * TrimStatistics or as a sample report. Counts live in a map keyed by the trimmer object, in the
 * order the trimmers were registered by resetCounters or first seen by recordResult. merge
 * combines the counts of separate collectors. finish and toSampleReport both reduce each trimmer's
 * counts to three numbers: completely trimmed, nothing trimmed and trimmed.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatistics;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatisticsReceiver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrimStatisticsCollector implements TrimStatisticsReceiver {

    /**
     * Insertion order keeps descriptions and short descriptions in the same trimmer order. Keys
     * match through the trimmer's equals and hashCode, so every AmbiguityTrimmer instance shares
     * one entry, since its equals accepts any instance of that class.
     */
    private final Map<TrimMethod, TrimResultCounts> resultsByTrimmer;

    public TrimStatisticsCollector() {
        resultsByTrimmer = new LinkedHashMap<>();
    }

    /**
     * Drops all earlier counts; afterwards each listed trimmer reports zeros until results are
     * recorded.
     */
    public void resetCounters(final List<? extends TrimMethod> trimmers) {
        resultsByTrimmer.clear();
        for (final TrimMethod trimmer : trimmers) {
            resultsByTrimmer.put(trimmer, new TrimResultCounts());
        }
    }

    public void recordResult(TrimMethod trimmer, TrimMethod.TrimResult2 result) {
        TrimResultCounts counts = resultsByTrimmer.get(trimmer);
        // A trimmer not registered through resetCounters gets an entry on first use, appended
        // after the registered ones.
        if (counts == null) {
            counts = new TrimResultCounts();
            resultsByTrimmer.put(trimmer, counts);
        }
        counts.increment(result);
    }

    /**
     * Trimmers unknown to this collector are added with the other collector's counts object; for
     * known ones, the other counts are summed in per result.
     */
    public void merge(final TrimStatisticsCollector collector) {
        for (final Map.Entry<TrimMethod, TrimResultCounts> entry : collector.resultsByTrimmer.entrySet()) {
            TrimResultCounts counts = resultsByTrimmer.get(entry.getKey());
            if (counts == null) {
                resultsByTrimmer.put(entry.getKey(), entry.getValue());
            } else {
                counts.add(entry.getValue());
            }
        }
    }

    @Override
    public TrimStatistics finish() {
        // The returned object reads the live map, so results recorded after finish still show up
        // in it.
        return new TrimStatistics() {
            @Override
            public List<String> getDescriptions() {
                List<String> result = new ArrayList<String>(resultsByTrimmer.size());
                for (final TrimMethod trimmer : resultsByTrimmer.keySet()) {
                    result.add(trimmer.getDescription());
                }
                return result;
            }

            @Override
            public List<String> getShortDescription() {
                List<String> result = new ArrayList<String>(resultsByTrimmer.size());
                for (final TrimMethod trimmer : resultsByTrimmer.keySet()) {
                    result.add(trimmer.getName());
                }
                return result;
            }

            @Override
            public long[] getStatistics(String trimmerName) {
                // The first trimmer whose name matches wins; an unknown name gives all zeros.
                for (final TrimMethod trimmer : resultsByTrimmer.keySet()) {
                    if (trimmer.getName().equals(trimmerName)) {
                        TrimResultCounts counts = resultsByTrimmer.get(trimmer);
                        // NOT_FOUND_COMPLETELY_TRIMMED is folded into the completely trimmed
                        // total, so 3 and 2 give 5; the array order is completely trimmed, nothing
                        // trimmed, trimmed.
                        final long completelyTrimmed
                                = counts.getCount(TrimMethod.TrimResult2.COMPLETELY_TRIMMED)
                                + counts.getCount(TrimMethod.TrimResult2.NOT_FOUND_COMPLETELY_TRIMMED);
                        final long nothingTrimmed = counts.getCount(TrimMethod.TrimResult2.NOTHING_TRIMMED);
                        final long trimmed = counts.getCount(TrimMethod.TrimResult2.TRIMMED);
                        return new long[]{completelyTrimmed, nothingTrimmed, trimmed};
                    }
                }
                return new long[]{0, 0, 0};
            }
        };
    }

    public SampleReportTypedData toSampleReport() {
        final TrimStatistics result = finish();
        final List<String> descriptions = result.getDescriptions();
        final List<String> shortDescriptions = result.getShortDescription();
        final Map<String, long[]> statistics = new HashMap<>();
        // For each name, zeros are written for each non-matching trimmer and replaced by the real
        // counts when a match is found, after which the inner loop stops. A name that matches
        // nothing keeps zeros. With trimmers A and B, name B is first set to zeros at A, then to
        // B's counts.
        for (final String shortDescription : shortDescriptions) {
            for (final TrimMethod trimmer : this.resultsByTrimmer.keySet()) {
                if (trimmer.getName().equals(shortDescription)) {
                    TrimResultCounts counts = resultsByTrimmer.get(trimmer);
                    final long completelyTrimmed
                            = counts.getCount(TrimMethod.TrimResult2.COMPLETELY_TRIMMED)
                            + counts.getCount(TrimMethod.TrimResult2.NOT_FOUND_COMPLETELY_TRIMMED);
                    final long nothingTrimmed = counts.getCount(TrimMethod.TrimResult2.NOTHING_TRIMMED);
                    final long trimmed = counts.getCount(TrimMethod.TrimResult2.TRIMMED);
                    statistics.put(shortDescription, new long[]{completelyTrimmed, nothingTrimmed, trimmed});
                    break;
                } else {
                    statistics.put(shortDescription, new long[]{0, 0, 0});
                }
            }
        }
        return FactoryManager.getInstance().getSampleReportFactory()
                .createTrimStatistics(descriptions, shortDescriptions, statistics);
    }

    /**
     * Per-trimmer tally holding one counter for each result value; all are present from
     * construction, so get never returns null.
     */
    private static final class TrimResultCounts {
        private final EnumMap<TrimMethod.TrimResult2, SingleLong> countsByResult;

        public TrimResultCounts() {
            countsByResult = new EnumMap<>(TrimMethod.TrimResult2.class);
            for (final TrimMethod.TrimResult2 result : TrimMethod.TrimResult2.values()) {
                countsByResult.put(result, new SingleLong(0));
            }
        }

        public void add(final TrimResultCounts c) {
            for (final TrimMethod.TrimResult2 result : TrimMethod.TrimResult2.values()) {
                // Adds the other tally into this one per result, leaving the other unchanged.
                countsByResult.get(result).n += c.getCount(result);
            }
        }

        public void increment(final TrimMethod.TrimResult2 r) {
            countsByResult.get(r).n++;
        }

        public long getCount(TrimMethod.TrimResult2 forResult) {
            return countsByResult.get(forResult).n;
        }
    }


}
