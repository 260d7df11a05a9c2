package com.zalvevio.data.bioinformatics.sequences.symbol;

/**
 * Saved state of a persisted object; it adds no fields to SymbolContainerValue.
 */
public class LazySymbolContainerValue extends SymbolContainerValue {

    private static final long serialVersionUID = 1L;
}
