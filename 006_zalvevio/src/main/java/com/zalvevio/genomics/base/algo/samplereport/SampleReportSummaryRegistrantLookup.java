/*
 * Resolves sample report summary registrants by class key. The first source is the ordinary
 * summary registry. The second is the children of every by-report forwarding registrant. The third
 * is retyped keys, which are parsed and built on demand by wrapping the registrant of the key they
 * forward to. getAllRegistrants lists the first two sources in that same order. The nested
 * comparator turns that order into ranks, and getClassKeysInOrderOfRegistry uses those ranks to
 * sort arbitrary keys.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.forward.ForwardingSampleReportSummaryRegistrant;
import com.zalvevio.progene.base.algo.report.ReportRetypingTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleReportSummaryRegistrantLookup {

    /**
     * Returns null when no source knows the key. The lookup order decides ties: a key registered
     * in the ordinary registry wins over a forwarding registrant that uses the same key.
     */
    public static SampleReportSummaryRegistrant getRegistrant(String classKey) {
        SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();

        // First look among the ordinary summary section extensions.
        {
            SampleReportSummaryRegistrant registrant = registry.getRegistrant(classKey);
            if (registrant != null) {
                return registrant;
            }
        }

        // Second look among the "by report" forwarding extensions.
        {
            Collection<? extends ByReportForwardSampleReportSummaryRegistrant> byReportForwardRegistrants = ByReportForwardSampleReportSummaryRegistry.getInstance()
                    .getRegistrants();
            for (ByReportForwardSampleReportSummaryRegistrant byReportForwardRegistrant : byReportForwardRegistrants) {
                Collection<? extends SampleReportSummaryRegistrant> registrants = byReportForwardRegistrant.getRegistrants();
                for (SampleReportSummaryRegistrant forwarding : registrants) {
                    // The scan visits every forwarding registrant's children in turn and returns
                    // the first child whose key matches exactly.
                    if (forwarding.getClassKey().equals(classKey)) {
                        return forwarding;
                    }
                }
            }
        }

        // If this was a dynamic "by report" forwarding key, we construct it now.
        if (ReportRetypingTools.isKeyForRetyped(classKey)) {
            ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(classKey);
            String forwardToClassKey = parsed.getForwardToKey();
            // The call is recursive, so a forward-to key that is itself retyped resolves through
            // this same branch. If the target cannot be found, the method falls through to null.
            SampleReportSummaryRegistrant forwardToRegistrant = getRegistrant(forwardToClassKey);
            if (forwardToRegistrant != null) {
                // The requested classKey is passed on as is, so the built registrant reports
                // exactly the key that was asked for rather than a regenerated one.
                return forUserType(forwardToRegistrant, parsed.getUserReportType(), classKey);
            }
        }

        return null;
    }

    /**
     * Derives the retyped key from the target's own key and the user report type, then delegates
     * to the three-argument overload.
     */
    public static SampleReportSummaryRegistrant forUserType(SampleReportSummaryRegistrant forwardToRegistrant, String userReportType) {
        String classKey = ReportRetypingTools.createRetypedKey(forwardToRegistrant.getClassKey(), userReportType);
        return forUserType(forwardToRegistrant, userReportType, classKey);
    }

    /**
     * The builder copies the target's behaviour and overrides only the report type name and the
     * class key.
     */
    public static SampleReportSummaryRegistrant forUserType(SampleReportSummaryRegistrant forwardToRegistrant, String userReportType, String classKey) {
        return ForwardingSampleReportSummaryRegistrant
                .begin()
                .baseOn(forwardToRegistrant)
                .reportTypeName(userReportType)
                .classKey(classKey)
                .finish();
    }

    /**
     * Returns a new list: ordinary registrants first, then each forwarding registrant's children
     * in iteration order. Retyped registrants built on demand are not included, and duplicates are
     * kept.
     */
    public static Collection<? extends SampleReportSummaryRegistrant> getAllRegistrants() {
        Collection<SampleReportSummaryRegistrant> result = new ArrayList<>();

        {
            Collection<? extends SampleReportSummaryRegistrant> byRegistry = SampleReportSummaryRegistry.getInstance().getRegistrants();
            result.addAll(byRegistry);
        }

        {
            Collection<? extends ByReportForwardSampleReportSummaryRegistrant> byReportForwardRegistrants = ByReportForwardSampleReportSummaryRegistry.getInstance()
                    .getRegistrants();
            for (ByReportForwardSampleReportSummaryRegistrant byReportForwardRegistrant : byReportForwardRegistrants) {
                Collection<? extends SampleReportSummaryRegistrant> registrants = byReportForwardRegistrant.getRegistrants();
                result.addAll(registrants);
            }
        }

        return result;
    }

    /**
     * Sorts a copy, so the caller's collection is left untouched. Collections.sort is stable, so
     * keys with equal rank keep their input order.
     */
    public static List<String> getClassKeysInOrderOfRegistry(Collection<String> classKeys) {
        List<String> list = new ArrayList<>(classKeys);
        // A fresh comparator per call takes a snapshot of the registries as they are at this
        // moment.
        Collections.sort(list, new SampleReportSummaryRegistrantClassKeyByOrderOfRegistryComparator());
        return list;
    }

    /**
     * Orders class keys by their position in getAllRegistrants. A retyped key ranks with the key
     * it forwards to, and an unknown key ranks 0.
     */
    public static class SampleReportSummaryRegistrantClassKeyByOrderOfRegistryComparator implements Comparator<String> {

        private final Map<String, Integer> classKeyToRank = new HashMap<>();

        public SampleReportSummaryRegistrantClassKeyByOrderOfRegistryComparator() {
            Collection<? extends SampleReportSummaryRegistrant> allRegistrants = getAllRegistrants();
            for (SampleReportSummaryRegistrant registrant : allRegistrants) {
                // The rank is the map size before insertion, so keys A, B, C get 0, 1, 2. If a key
                // repeats, the map does not grow and the later put overwrites: A, B, A gives B=1
                // and A=2.
                classKeyToRank.put(registrant.getClassKey(), classKeyToRank.size());
            }
        }

        @Override
        public int compare(String o1, String o2) {
            int rank1 = getRank(o1);
            int rank2 = getRank(o2);
            return Integer.compare(rank1, rank2);
        }

        /**
         * A retyped key whose target is registered takes the target's rank, so it sorts beside its
         * base section.
         */
        private int getRank(String classKey) {
            {
                Integer direct = classKeyToRank.get(classKey);
                if (direct != null) {
                    return direct;
                }
            }

            {
                if (ReportRetypingTools.isKeyForRetyped(classKey)) {
                    ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(classKey);
                    String forwardToClassKey = parsed.getForwardToKey();
                    Integer forForwardToClassKey = classKeyToRank.get(forwardToClassKey);
                    if (forForwardToClassKey != null) {
                        return forForwardToClassKey;
                    }
                }
            }

            // An unknown key gets rank 0 and so ties with the first registrant.
            return 0;
        }
    }
}
