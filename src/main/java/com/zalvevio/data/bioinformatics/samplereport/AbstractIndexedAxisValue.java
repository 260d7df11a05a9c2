package com.zalvevio.data.bioinformatics.samplereport;

/**
 * Base of the saved states of several object types; it adds no fields to AbstractAxisValue.
 */
public class AbstractIndexedAxisValue extends AbstractAxisValue {

    private static final long serialVersionUID = 1L;
}
