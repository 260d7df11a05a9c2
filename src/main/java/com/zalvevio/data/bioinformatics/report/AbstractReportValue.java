package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractReportValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ReportElement> elements;
}
