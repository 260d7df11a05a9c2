/*
 * Exposes a list of ClusterSummary records for a report item.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import java.util.List;

public interface ClusterSummaryDataItem {
    public List<ClusterSummary> getSummaries();
}
