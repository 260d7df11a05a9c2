package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

/**
 * Creates symbol containers.
 */
public interface SymbolContainerFactory {

    /**
     * Returns a new, empty symbol container.
     */
    public SymbolContainer createSymbolContainer();
}
