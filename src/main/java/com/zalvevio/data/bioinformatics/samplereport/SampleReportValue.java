package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.Map;

/**
 * Saved state of SampleReportImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object items;
    public Map<String, Map<String, String>> metaMap;
    public Object section;
}
