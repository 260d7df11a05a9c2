package com.zalvevio.data.bioinformatics.primer;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PrimerTupleList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimerTupleListValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List tuples;
    public String type;
}
