package com.zalvevio.progene.base.workflow.metadata;

/**
 * An metadata value source that is embeddable as a string.
 * That is, we'd like to be able to write out this value source as a string without losing any information.
 * The {@link #asEmbedded()} returns a {@link MetadataEmbeddedValueSource} with the same metadata row values as
 * the current value source. In other words, for iterate, the iteration over the embedded value source returns the
 * same underlying metadata rows as iterating over the value source from which it is converted. 
 */
public interface MetadataEmbeddableValueSource {
    /**
     * Returns an embedded value source with the same metadata rows.
     * @return embedded value source with same metadata rows
     */
    MetadataEmbeddedValueSource asEmbedded();    
}
