package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportAxis: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractAxisValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String id;
    public String name;
}
