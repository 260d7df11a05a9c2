package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportIndexedCountsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportIndexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public IndexedCounts counts;
    public IndexedAxis domainAxis;
    public CountAxis valueAxis;
}
