/*
 * Value holding one table model object in the package-private clcTableModel field.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

public class SampleReportTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    Object clcTableModel;
}
