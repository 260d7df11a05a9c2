package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of SampleReportDataItemImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportDataItemValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, String> metadata;
    public String sampleId;
    public SampleReportTypedData typedData;
}
