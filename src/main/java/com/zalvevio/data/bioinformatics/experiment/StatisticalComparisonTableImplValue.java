package com.zalvevio.data.bioinformatics.experiment;

import com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableEntryImpl;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved state of StatisticalComparisonTableImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonTableImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<StatisticalComparisonTableEntryImpl> entries;
    public String factor;
    public String pairwiseFactorLeft;
    public String pairwiseFactorRight;
    public String view;

    public StatisticalComparisonTableImplValue() {
    }

    /**
     * @param size the number of entries the table will hold.
     */
    public StatisticalComparisonTableImplValue(int size) {
        entries = new ArrayList<>(size);
    }
}
