package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportBiindexedCountsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportBiindexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object counts;
    public Object majorDomainAxis;
    public Object minorDomainAxis;
    public Object valueAxis;
}
