package com.zalvevio.data.bioinformatics.sequences.symbol;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class LazySymbolContainerValue extends SymbolContainerValue {

    private static final long serialVersionUID = 1L;
}
