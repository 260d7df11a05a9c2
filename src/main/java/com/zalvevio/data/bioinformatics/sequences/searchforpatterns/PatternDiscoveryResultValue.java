package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternDiscoveryTableModel;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PatternDiscoveryResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PatternDiscoveryResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public int iterations;
    public int nois;
    public PatternDiscoveryTableModel tableModel;
}
