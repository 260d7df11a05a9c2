/*
 * Forwards getReferenceSegments to the object returned by getDelegate, which is looked up on every
 * call, so subclasses only need to supply that delegate.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

public abstract class DelegatingImmuneRepertoireReferenceParameters implements ImmuneRepertoireReferenceParameters {
    protected abstract ImmuneRepertoireReferenceParameters getDelegate();

    @Override
    public NucleotideSequenceList getReferenceSegments(ApplicationContext applicationContext) {
        return getDelegate().getReferenceSegments(applicationContext);
    }
}
