package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class PositionAxisValue extends AbstractIndexedAxisValue {

    private static final long serialVersionUID = 1L;
}
