package com.zalvevio.data.bioinformatics.primer;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of PrimerTupleListLight: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimerTupleListLightValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<PrimerTuple> tuples;
    public String type;
}
