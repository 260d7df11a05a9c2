package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of LazySequenceCluster: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceClusterValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object mainSequence;
    public List referenceList;
}
