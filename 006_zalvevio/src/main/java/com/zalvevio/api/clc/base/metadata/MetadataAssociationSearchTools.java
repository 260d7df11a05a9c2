package com.zalvevio.api.clc.base.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

/**
 * Tools related to searching for metadata associations in an IndexedPersistenceModel.
 * Only searches for associations in attributes are supported. For searching for associations
 * related to contents, the class content is used instead (as each row is represented by an instance).
 */
public class MetadataAssociationSearchTools {

    /**
     * The row reference string is wrapped in double quotes so it is searched as a single term in
     * the metadatarowrefrole field.
     */
    public static String createSearchExpressionForRow(MetadataRowReference rowReference) {
        return "metadatarowrefrole:\""+rowReference.asString()+'\"';
    }

    /**
     * This uses the same field as the row search; only the quoted value differs.
     */
    public static String createSearchExpressionForTable(String  metadataTableId) {
        return "metadatarowrefrole:\""+metadataTableId+'\"';
    }
}
