package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of PositionAxisImpl; it adds no fields to AbstractIndexedAxisValue.
 */
public class PositionAxisValue extends AbstractIndexedAxisValue {

    private static final long serialVersionUID = 1L;
}
