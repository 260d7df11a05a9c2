package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of AbstractReport: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractReportValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List elements;
}
