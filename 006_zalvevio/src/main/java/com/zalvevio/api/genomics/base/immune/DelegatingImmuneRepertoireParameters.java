/*
 * Forwards every ImmuneRepertoireParameters query to the object returned by getDelegate. A
 * subclass therefore supplies only that method and overrides just the values it wants to change.
 * getDelegate is called anew on each query instead of being cached, so the values follow whatever
 * delegate the subclass returns at the time of the call.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public abstract class DelegatingImmuneRepertoireParameters implements ImmuneRepertoireParameters {
    protected abstract ImmuneRepertoireParameters getDelegate();

    @Override
    public NucleotideSequenceList getReferenceSegments(ApplicationContext applicationContext) {
        return getDelegate().getReferenceSegments(applicationContext);
    }

    @Override
    public int getThreadCount() {
        return getDelegate().getThreadCount();
    }

    @Override
    public double getLengthFraction(SegmentType segmentType) {
        return getDelegate().getLengthFraction(segmentType);
    }

    @Override
    public double getSimilarityFraction(SegmentType segmentType) {
        return getDelegate().getSimilarityFraction(segmentType);
    }

    @Override
    public int getMaxScfErrors() {
        return getDelegate().getMaxScfErrors();
    }

    @Override
    public TranslationTableEntry getGeneticCode() {
        return getDelegate().getGeneticCode();
    }
}
