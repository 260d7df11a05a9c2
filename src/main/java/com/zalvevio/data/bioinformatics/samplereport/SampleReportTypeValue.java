package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportItemTypeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportTypeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String id;
    public String name;
}
