package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.data.bioinformatics.report.AbstractReportValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class MlstReportValue extends AbstractReportValue {

    private static final long serialVersionUID = 1L;
}
