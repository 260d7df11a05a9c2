/*
 * Implements the symbol container factory by returning a new LazySymbolContainer on each call; the
 * factory keeps no state between calls.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainerFactory;

public class LazySymbolContainerFactory implements SymbolContainerFactory {
    @Override
    public SymbolContainer createSymbolContainer() {
        return new LazySymbolContainer();
    }
}
