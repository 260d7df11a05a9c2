package com.zalvevio.data.bioinformatics.primer;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerPairValue;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PrimerTuple: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimerTupleValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<PrimerPairValue> pairValues;
    public List<Primer> primers;
    public double score;
}
