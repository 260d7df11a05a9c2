package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportTextImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportTextValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String text;
}
