package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class AbstractIndexedAxisValue extends AbstractAxisValue {

    private static final long serialVersionUID = 1L;
}
