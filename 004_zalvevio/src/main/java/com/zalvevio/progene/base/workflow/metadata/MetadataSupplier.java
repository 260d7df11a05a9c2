package com.zalvevio.progene.base.workflow.metadata;

/**
 * Supplier of an embedded metadata table
 */
public interface MetadataSupplier {

    /**
     * Get embedded table
     * 
     * @return embedded table
     */
    public EmbeddedMetadataTable getEmbeddedTable();

}
