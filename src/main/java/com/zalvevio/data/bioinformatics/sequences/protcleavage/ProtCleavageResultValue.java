package com.zalvevio.data.bioinformatics.sequences.protcleavage;

import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageTableModel;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of ProtCleavageResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProtCleavageResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public ProtCleavageTableModel tableModel;
}
