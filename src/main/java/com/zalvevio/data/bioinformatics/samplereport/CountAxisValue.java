package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Saved state of CountAxisImpl; it adds no fields to AbstractAxisValue.
 */
public class CountAxisValue extends AbstractAxisValue {

    private static final long serialVersionUID = 1L;
}
