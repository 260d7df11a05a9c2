/*
 * A ClcObject key for metadata tables that resolves the selected table, or tables, against an
 * application context and can carry a supplier of a MetadataTable, with queries for whether such
 * metadata was provided and for reading it.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.List;
import java.util.function.Supplier;

public interface MetadataTableObjectKey extends ClcObjectKey {

    public MetadataTableObject getMetadataTableObject(ApplicationContext context);

    public List<MetadataTableObject> getMetadataTableObjects(ApplicationContext context);

    void setMetadataProvider(Supplier<MetadataTable> metadataSortedByExperiment);

    public boolean hasProvidedMetadata();

    public MetadataTable getProvidedMetadata();
}
