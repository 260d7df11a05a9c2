package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportBiindexedCountsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportBiindexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public BiindexedCounts counts;
    public IndexedAxis majorDomainAxis;
    public IndexedAxis minorDomainAxis;
    public CountAxis valueAxis;
}
