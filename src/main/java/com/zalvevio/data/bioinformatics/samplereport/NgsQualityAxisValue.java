package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of NgsQualityAxisImpl; it adds no fields to AbstractIndexedAxisValue.
 */
public class NgsQualityAxisValue extends AbstractIndexedAxisValue {

    private static final long serialVersionUID = 1L;
}
