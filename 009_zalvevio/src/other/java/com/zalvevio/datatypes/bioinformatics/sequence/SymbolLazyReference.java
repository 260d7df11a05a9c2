/*
 * Lazy reference to a symbol container that chooses, for each target, whether to handle it lazily.
 * Only containers of at least SequenceLimits.lazyThreshold (2000) symbols qualify, and
 * createObject supplies a new LazySymbolContainer.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainer;

final class SymbolLazyReference
        extends ConditionalLazyReference<SymbolContainer> {
    private static final long serialVersionUID = 1L;

    SymbolLazyReference( LazyReferenceUser user, String reference ) {
        super( user, reference );
    }

    SymbolLazyReference( LazyReferenceUser user, String reference, int start, boolean reverse,
                         SymbolContainer target ) {
        super( user, reference, start, reverse, target );
    }

    @Override
    protected SymbolContainer createObject() {
        return new LazySymbolContainer();
    }

    @Override
    protected boolean handleLazily( SymbolContainer target ) {
        // A null target counts as length 0 and is never handled lazily. A length of 1999 gives
        // false, and 2000 gives true.
        return SequenceLimits.lazyThreshold <= ( target == null ? 0 : target.getLength() );
    }
}
