/*
 * Holds a symbol container behind a conditional lazy reference. When the reference needs a new
 * object, it supplies an empty LazySymbolContainer. Lazy handling is chosen by comparing the
 * container's length with LAZY_LENGTH_THRESHOLD.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainer;

final class SymbolLazyReference extends ConditionalLazyReference<SymbolContainer> {
    private static final long serialVersionUID = 1L;

    SymbolLazyReference(LazyReferenceUser user, String name) {
        super(user, name);
    }

    SymbolLazyReference(LazyReferenceUser user, String name, int offset,
            boolean dirty, SymbolContainer object) {
        super(user, name, offset, dirty, object);
    }

    @Override
    protected SymbolContainer createObject() {
        return new LazySymbolContainer();
    }

    @Override
    protected boolean handleLazily(SymbolContainer object) {
        // A null container counts as length 0. With the threshold at 25000, a container of 25000
        // symbols is handled lazily, while one of 24999 symbols, or a null container, is not.
        return LazyFeatureThresholds.LAZY_LENGTH_THRESHOLD <= (object == null ? 0 : object.getLength());
    }
}
