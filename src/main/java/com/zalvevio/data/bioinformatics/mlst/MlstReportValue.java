package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.data.bioinformatics.report.AbstractReportValue;

/**
 * Saved state of MlstReport; it adds no fields to AbstractReportValue.
 */
public class MlstReportValue extends AbstractReportValue {

    private static final long serialVersionUID = 1L;
}
