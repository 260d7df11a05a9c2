/*
 * Declares lookups that return a MetadataTable from a table, column or row reference, or from a
 * selection of one or more column references, plus the MetadataAssociations of a ClcObject.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface MetadataQueryService {
  MetadataTable resolve(MetadataTableReference reference);

  MetadataTable resolve(MetadataColumnReference columnRef);

  MetadataTable resolve(MetadataRowReference rowRef);

  MetadataTable select(MetadataColumnReference firstColumn, MetadataColumnReference... otherColumns);

  MetadataAssociations associationsFor(ClcObject object);
}
