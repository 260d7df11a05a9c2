/*
 * String key that also carries the sequence-list key it selects from; the reference is taken from
 * the builder at construction and is only read afterwards.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;

public final class ListSelectionKeyImpl
    extends AbstractStringKey
    implements ListSelectionKey {

    private SequenceListKey sourceSequenceListKey;

    protected ListSelectionKeyImpl(ListSelectionKeyBuilder builder) {
        super(builder);
        this.sourceSequenceListKey = builder.sourceSequenceListKey;
    }

    @Override
    public SequenceListKey getSourceSequenceListKey() {
        return sourceSequenceListKey;
    }
}
