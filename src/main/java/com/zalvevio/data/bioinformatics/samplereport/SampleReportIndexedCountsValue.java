package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportIndexedCountsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportIndexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object counts;
    public Object domainAxis;
    public Object valueAxis;
}
