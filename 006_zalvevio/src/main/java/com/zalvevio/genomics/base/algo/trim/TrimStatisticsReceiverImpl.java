/*
 * Counts the outcome each trimmer reports and turns those counts into summary statistics for a
 * sample report. init registers the trimmers in order, addStats(TrimOnX, Trimmed) adds one outcome
 * at a time, and addStats(TrimStatisticsReceiverImpl) merges another receiver's counts. finish
 * then wraps the shared map as a TrimStatistics view, and sampleFinish turns that view into report
 * data through the session's sample report factory.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatistics;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatisticsReceiver;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnX;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnX.Trimmed;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TrimStatisticsReceiverImpl implements TrimStatisticsReceiver {

    /**
     * A LinkedHashMap keeps trimmers in the order they were registered, which sets the order of
     * the description lists. Trimmers in this package count all instances of a class as equal, so
     * two trimmers of the same class share one entry.
     */
    private final Map<TrimOnX, TrimmerResult> stats = new LinkedHashMap<TrimOnX, TrimmerResult>();

    /**
     * Clears earlier counts and gives each trimmer a zeroed result, so that trimmers which never
     * report still appear with zero counts.
     */
    public void init(List<? extends TrimOnX> trimmers) {
        stats.clear();
        for(TrimOnX trimmer : trimmers) {
            stats.put(trimmer, new TrimmerResult());
        }
    }

    /**
     * A trimmer that was not registered through init is added lazily, at the end of the iteration
     * order.
     */
    public void addStats(TrimOnX trimmer, Trimmed trimmed) {
        TrimmerResult result = stats.get(trimmer);
        if (result == null) {
            result = new TrimmerResult();
            stats.put(trimmer, result);
        }
        result.add(trimmed);
    }

    /**
     * When this receiver lacks a key, it stores the other receiver's TrimmerResult instance itself
     * rather than a copy, so both receivers then share that counter.
     */
    public void addStats(TrimStatisticsReceiverImpl stat) {
        for (Entry<TrimOnX, TrimmerResult> e : stat.stats.entrySet()) {
            TrimmerResult r = stats.get(e.getKey());
            if (r == null) {
                stats.put(e.getKey(), e.getValue());
            }
            else {
                r.add(e.getValue());
            }
        }
    }

    /**
     * The returned view reads the live map, so stats added after finish still show up in its
     * results.
     */
    public TrimStatistics finish() {
        return new TrimStatistics() {
            public List<String> getDescriptions() {
                List<String> list = new ArrayList<String>(stats.size());
                for(TrimOnX trimmer : stats.keySet()) {
                    list.add(trimmer.getDescription());
                }
                return list;
            }
            public List<String> getShortDescription() {
                List<String> list = new ArrayList<String>(stats.size());
                for(TrimOnX trimmer : stats.keySet()) {
                    list.add(trimmer.getShortDescription());
                }
                return list;
            }
            public long[] getStatistics(String desc) {
                for(TrimOnX trimmer : stats.keySet()) {
                    if (trimmer.getShortDescription().equals(desc)) {
                        TrimmerResult result = stats.get(trimmer);
                        // Both completely-trimmed outcomes count as discarded. For example,
                        // COMPLETELY_TRIMMED 3, NOT_FOUND_COMPLETELY_TRIMMED 2, NOTHING_TRIMMED 10
                        // and TRIMMED 5 give {5, 10, 5}.
                        long discard = result.get(Trimmed.COMPLETELY_TRIMMED)+ result.get(Trimmed.NOT_FOUND_COMPLETELY_TRIMMED);
                        long nothing = result.get(Trimmed.NOTHING_TRIMMED);
                        long something = result.get(Trimmed.TRIMMED);
                        return new long[] {discard, nothing, something};
                    }
                }
                // An unknown short description yields all-zero counts instead of null.
                return new long[] {0,0,0};
            }
        };
    }
    
    public SampleReportTypedData sampleFinish() {

        TrimStatistics oldStatistics = finish();

        List<String> description = oldStatistics.getDescriptions();
        List<String> shortDescription = oldStatistics.getShortDescription();

        // Maps each short description to the same {discarded, untouched, trimmed} triple that
        // getStatistics builds. Because it is a HashMap, a repeated short description keeps one
        // entry.
        Map<String,long[]> statsMap = new HashMap<String,long[]>();

        for(String desc : shortDescription) {

            for(TrimOnX trimmer : stats.keySet()) {
                if (trimmer.getShortDescription().equals(desc)) {
                    TrimmerResult result = stats.get(trimmer);
                    long discard = result.get(Trimmed.COMPLETELY_TRIMMED)+ result.get(Trimmed.NOT_FOUND_COMPLETELY_TRIMMED);
                    long nothing = result.get(Trimmed.NOTHING_TRIMMED);
                    long something = result.get(Trimmed.TRIMMED);

                    statsMap.put(desc, new long[] {discard, nothing, something});
                    break;
                }

                // A zero triple is written after each trimmer that does not match. A matching
                // trimmer overwrites it and breaks, so the zeros remain only when no trimmer
                // matches.
                statsMap.put(desc, new long[] {0,0,0});
            }

        }

        SampleReportTypedData  sampleReportTypedData =
                FactoryManager.getInstance().getSampleReportFactory().createTrimStatistics(description, shortDescription, statsMap);

        return sampleReportTypedData;
    }

    /**
     * Holds one SingleLong counter for every Trimmed constant, created up front so that add and
     * get never find a missing entry.
     */
    private static final class TrimmerResult {
        private final EnumMap<Trimmed, SingleLong> statistics = new EnumMap<Trimmed, SingleLong>(Trimmed.class);
        public TrimmerResult() {
            for(Trimmed trimmed : Trimmed.values()) {
                statistics.put(trimmed, new SingleLong(0));
            }
        }
        public void add(TrimmerResult r) {
            for(Trimmed trimmed : Trimmed.values()) {
                statistics.get(trimmed).n += r.get(trimmed);
            }
        }
        public void add(Trimmed trimmed) {
            statistics.get(trimmed).n += 1;
        }
        public long get(Trimmed trimmed) {
            return statistics.get(trimmed).n;
        }
    }

}
