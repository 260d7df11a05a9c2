package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.Map;

/**
 * Saved state of SampleReportImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SampleReportValue2 extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public int itemsId;
    public String itemsUniqueId;
    public Map<String, Map<String, String>> metaMap;
    public Section section;
}
