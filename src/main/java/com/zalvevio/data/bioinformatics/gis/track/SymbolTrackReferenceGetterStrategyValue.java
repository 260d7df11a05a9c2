package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class SymbolTrackReferenceGetterStrategyValue extends AbstractClcObjectReferenceGetterStrategyValue {

    private static final long serialVersionUID = 1L;
}
