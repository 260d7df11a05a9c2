/*
 * Lazy reference to a sequence's symbol container that loads on demand only when the container is
 * long enough. createObject supplies an empty LazySymbolContainer, and handleLazily compares the
 * container length with LazyThresholds.SYMBOLS.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainer;

final class SymbolLazyReference extends ConditionalLazyReference<SymbolContainer> {

    private static final long serialVersionUID = 1L;

    SymbolLazyReference(LazyReferenceUser parent, String uniqueId) {
        super(parent, uniqueId);
    }

    SymbolLazyReference(LazyReferenceUser parent, String uniqueId, int id, boolean isEager, SymbolContainer eagerSymbolContainer) {
        super(parent, uniqueId, id, isEager, eagerSymbolContainer);
    }

    @Override
    protected SymbolContainer createObject() {
        return new LazySymbolContainer();
    }

    /**
     * A null container counts as length 0, so it is handled lazily only if the threshold is 0 or
     * less; otherwise lazy handling starts once the length reaches the threshold.
     */
    @Override
    protected boolean handleLazily(SymbolContainer object) {
        return LazyThresholds.SYMBOLS <= (object == null ? 0 : object.getLength());
    }
}
