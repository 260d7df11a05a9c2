/*
 * Field-for-field carrier of a SampleReportTableModel's state, filled by its writeReplace and read
 * back by its REPLACER; the arrays are held by reference.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

public class SampleReportTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String headerText;

    public String[] columnNames;

    public String[] columnDescription;

    public Object[][] data;

    public Class<?>[] columnClass;

    public boolean[] secondaryData;
}
