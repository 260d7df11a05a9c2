package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of SimpleReport: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProteinComparativeStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<ReportElement> reportElements;
}
