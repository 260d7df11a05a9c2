package com.zalvevio.data.bioinformatics.metadata;

import java.io.Serializable;

/**
 * Saved state of a metadata row that has external references: the values of the first form plus
 * one entry per reference.
 */
public class MetadataRowValue2 extends MetadataRowValue {

    private static final long serialVersionUID = 1L;

    public MetadataTableExternalReferenceValue[] externalReferences;

    /**
     * Saved state of one external reference of a row.
     */
    public static class MetadataTableExternalReferenceValue implements Serializable {

        private static final long serialVersionUID = 1L;

        public String externalUrl;
        public String externalName;
        public String role;
        public String type;
        public String subType;
        public String[] relativePath;
    }
}
