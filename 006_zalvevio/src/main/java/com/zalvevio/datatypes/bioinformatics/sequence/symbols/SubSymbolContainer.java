package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;

/**
 * A sub symbol container is giving access to a part of a symbol array in a symbol container.
 * Deleting this container destroys only that part of the symbol container that is represented
 * by this object.
 * <br><br>
 *
 * Symbol containers and sub symbol containers are not directly persistable. A serialization only occurs by conversion to
 * a similar non persistable data type or if a written to disk and placed in a persisent object with child objects.
 *
 */
public interface SubSymbolContainer extends SymbolContainer {

  /**
   * Gets the position this container starts at in its parent.
   * @return the position this container starts at in its parent.
   */
  int getStart();

  /**
   * Sets the new start of this container.
   * @param start the new start
   */
  void setStart(int start);

  /**
   * Gets the symbols in this container.
   * @return a array of the symbols in this container.
   */
  byte[] getSymbols();
}
