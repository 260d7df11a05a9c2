package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SampleReportTypedDataImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportTypedDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object data;
    public SampleReportItemType sampleReportType;
}
