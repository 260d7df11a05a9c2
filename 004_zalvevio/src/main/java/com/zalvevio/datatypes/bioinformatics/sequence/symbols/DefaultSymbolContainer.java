/*
 * Supplies the block factory methods used by the base symbol container, backing each new block
 * with a MemorySubSymbolContainer; copying a block goes through its symbol array.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

public class DefaultSymbolContainer extends AbstractSymbolContainer {

    public DefaultSymbolContainer() {
        super();
    }

    @Override
    protected AbstractSubSymbolContainer createContainer() {
        return new MemorySubSymbolContainer();
    }

    @Override
    protected AbstractSubSymbolContainer createContainer(byte[] symbols) {
        return new MemorySubSymbolContainer(symbols);
    }

    @Override
    protected AbstractSubSymbolContainer createContainer(SubSymbolContainer symbolBlock) {
        // Delegates to the byte-array overload, so copied and freshly filled blocks are built the
        // same way.
        return createContainer(symbolBlock.getSymbols());
    }

}
