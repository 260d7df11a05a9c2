/*
 * Serializes as a freshly built SymbolsBlockValue through writeReplace, copying no fields into it,
 * and ignores any value passed to restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolsBlockValue;

import java.io.ObjectStreamException;

public final class SymbolsBlock extends DependentObject implements Replaceable {
  private static final long serialVersionUID = 1L;

  @Override
  public Object writeReplace() throws ObjectStreamException {
    SymbolsBlockValue sbv = new SymbolsBlockValue();

    return sbv;
  }

  @Override
  public void restoreState(Object value) {
  }
}
