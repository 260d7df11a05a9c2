/*
 * Keeps one process-wide table of ByReportForwardSampleReportSummaryRegistrant instances, keyed by
 * their getKey value, in registration order.
 */
package com.zalvevio.api.clc.report.summary.forward;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ByReportForwardSampleReportSummaryRegistry {
    private static final ByReportForwardSampleReportSummaryRegistry INSTANCE = new ByReportForwardSampleReportSummaryRegistry();
    /**
     * The wrapped LinkedHashMap keeps registration order. Registering again under the same key
     * replaces the entry in place.
     */
    private final Map<String, ByReportForwardSampleReportSummaryRegistrant> keyToRegistrant = Collections.synchronizedMap(new LinkedHashMap<>());

    public static ByReportForwardSampleReportSummaryRegistry getInstance() {
        return INSTANCE;
    }

    public void register(ByReportForwardSampleReportSummaryRegistrant registrant) {
        keyToRegistrant.put(registrant.getKey(), registrant);
    }

    /**
     * Gives a read-only live view of the map's values, not a copy. Later registrations appear in
     * it.
     */
    public Collection<? extends ByReportForwardSampleReportSummaryRegistrant> getRegistrants() {
        return Collections.unmodifiableCollection(keyToRegistrant.values());
    }
    public void deregister(ByReportForwardSampleReportSummaryRegistrant registrant) {
        deregister(registrant.getKey());
    }
    public void deregister(String key) {
        keyToRegistrant.remove(key);
    }

}
