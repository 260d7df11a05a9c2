package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainerFactory;

/**
 * Creates symbol containers using the lazy reference implementation <br>
 * of a symbol container
 */
public class SymbolContainerFactoryImpl implements SymbolContainerFactory {
  @Override
  public SymbolContainer createSymbolContainer() {
    // Each call returns a new lazy container; the memory variant is never produced here.
    return new LazySymbolContainer();
  }
}
