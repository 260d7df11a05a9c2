package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

/**
 * The entire symbol container is placed in memory
 * <br>
 * Like the sub symbol container, it only exists in memory. If this container is to
 * be persisted this should then lead to that the entire data is moved and persisted.
 */
public class MemorySymbolContainer extends AbstractSymbolContainer {
  @Override
  protected AbstractSubSymbolContainer createContainer() {
    return new MemorySubSymbolContainer();
  }

  @Override
  protected AbstractSubSymbolContainer createContainer(byte[] symbols) {
    return new MemorySubSymbolContainer(symbols);
  }

  @Override
  protected AbstractSubSymbolContainer createContainer(SubSymbolContainer container) {
    // Every source is copied by its symbols. A MemorySubSymbolContainer source hands over its own
    // array, so both containers share it until one replaces symbols.
    return createContainer(container.getSymbols());
  }
}
