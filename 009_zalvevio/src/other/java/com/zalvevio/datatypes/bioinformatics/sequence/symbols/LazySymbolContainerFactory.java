/*
 * Supplies LazySymbolContainer as the SymbolContainer for callers that ask this factory for a new
 * container.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainerFactory;

/**
 * A factory for creating new symbol containers.
 * 
 */
public class LazySymbolContainerFactory implements SymbolContainerFactory {

	public SymbolContainer createSymbolContainer() {
		return new LazySymbolContainer();
	}

}
