package com.zalvevio.data.bioinformatics.experiment;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of StatisticalComparisonTableEntryImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonTableEntryImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public double bonferroni;
    public double fdr;
    public double foldChange;
    public double foldChangeLog2;
    public double maxGroupMean;
    public String name;
    public double pValue;
}
