package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

public class DefaultSymbolContainer extends AbstractSymbolContainer {

    public DefaultSymbolContainer() {
        super();
    }

    @Override
    protected SubSymbolContainer createContainer() {
        return new DefaultSubSymbolContainer();
    }

    @Override
    protected SubSymbolContainer createContainer(byte[] symbols) {
        return new DefaultSubSymbolContainer(symbols);
    }

    @Override
    protected SubSymbolContainer createContainer(SymbolBlock symbolBlock) {
        // Copies the block's symbols only; the caller must set the offset.
        return createContainer(symbolBlock.getSymbols());
    }

}
