package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.List;

/**
 * Interface for wizard steps that provides metadata. The metadata must be supplied during construction of the step and
 * must be representative of the metadata that will be supplied to the step after wizard creation.
 */

public interface StepMetadataProvider {

    boolean hasProvidedMetadata();

    MetadataTable getProvidedMetadata();

    /**
     * Returns the values of the named column in the provided metadata.
     */
    List<String> getProvidedMetadataValuesForColumn(String columnName);
}
