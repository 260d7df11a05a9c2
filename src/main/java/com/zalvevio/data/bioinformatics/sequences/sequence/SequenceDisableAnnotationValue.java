package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SequenceDisableAnnotation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceDisableAnnotationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String infoProviderName;
    public boolean[] isEnabled;
}
