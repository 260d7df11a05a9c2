package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it adds no fields to AbstractClcObjectReferenceGetterStrategyValue.
 */
public class SequenceReferenceGetterStrategyValue extends AbstractClcObjectReferenceGetterStrategyValue {

    private static final long serialVersionUID = 1L;
}
