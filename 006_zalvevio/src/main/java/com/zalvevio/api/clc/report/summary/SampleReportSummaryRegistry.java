/*
 * Keeps one process-wide table of summary registrants, keyed by each registrant's class key, in
 * registration order.
 */
package com.zalvevio.api.clc.report.summary;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SampleReportSummaryRegistry {
    private static final SampleReportSummaryRegistry INSTANCE = new SampleReportSummaryRegistry();
    /**
     * The LinkedHashMap keeps insertion order. Registering a second registrant under an existing
     * class key replaces the first but keeps its original position in that order.
     */
    private final Map<String, SampleReportSummaryRegistrant> keyToRegistrant = Collections.synchronizedMap(new LinkedHashMap<>());

    private SampleReportSummaryRegistry() {
    }

    public static SampleReportSummaryRegistry getInstance() {
        return INSTANCE;
    }

    public void register(SampleReportSummaryRegistrant registrant) {
        String classKey = registrant.getClassKey();
        keyToRegistrant.put(classKey, registrant);
    }

    /**
     * Gives a read-only live view of the map's values, not a copy. Registrations made later show
     * up in it.
     */
    public Collection<? extends SampleReportSummaryRegistrant> getRegistrants() {
        return Collections.unmodifiableCollection(keyToRegistrant.values());
    }

    public SampleReportSummaryRegistrant getRegistrant(String classKey) {
        return keyToRegistrant.get(classKey);
    }

    public void deregister(SampleReportSummaryRegistrant registrant) {
        deregister(registrant.getClassKey());
    }
    /**
     * Removing a key that isn't present leaves the map unchanged.
     */
    public void deregister(String classKey) {
        keyToRegistrant.remove(classKey);
    }
}
