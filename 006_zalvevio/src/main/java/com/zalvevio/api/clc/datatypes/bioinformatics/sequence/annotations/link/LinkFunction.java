package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

/**
 * Get the URL to a given identifier.
 */
public interface LinkFunction {

    /**
     * Lookup the URL to the given identifier
     *
     * @param stringValue the value to look up
     * @return the url for the given value.
     */
    String getUrl(String stringValue);
}
