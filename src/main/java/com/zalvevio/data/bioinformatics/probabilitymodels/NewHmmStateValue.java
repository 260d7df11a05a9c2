package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmTransition;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of NewHmmState: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NewHmmStateValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ModelDescription model;
    public List<HmmTransition> outgoingTransitions;
}
