package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;

/**
 * Responsible for loading metadata value sources for Iterate.
 * Implementations of this interface are generic in the type of metadata value source they load; it may be a ClcUrl
 * pointing to a {@link com.zalvevio.api.clc.datatypes.bioinformatics.metadata.table.MetadataTable} or to a
 * normal file containing tabular data (in e.g. tab-delimited format). 
 * @param <T> type of metadata value source this loader produces
 */
public interface IterateMetadataValueSourceLoader<T extends MetadataValueSource> {
    /**
     * Loads the source for the given name and repetition. Failures surface as the unchecked
     * IterateMetadataValueSourceLoaderException, so the throws clause does not force callers to
     * catch it.
     */
    T getMetadataValueSource(String name, IterateParameters parameter, int repetition)
            throws IterateMetadataValueSourceLoaderException;    
}
