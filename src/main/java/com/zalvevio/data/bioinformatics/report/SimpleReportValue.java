package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;

/**
 * Saved state of SimpleReport: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleReportValue extends AbstractReportValue {

    private static final long serialVersionUID = 1L;

    public String helpId;
    public String helpSetName;
    public String identifier;
    public SampleReport sampleReport;
}
