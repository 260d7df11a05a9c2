package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of PercentageAxisImpl; it adds no fields to AbstractIndexedAxisValue.
 */
public class PercentageAxisValue extends AbstractIndexedAxisValue {

    private static final long serialVersionUID = 1L;
}
