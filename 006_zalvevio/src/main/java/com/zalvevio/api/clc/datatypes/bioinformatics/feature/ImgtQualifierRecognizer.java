/*
 * Builds a gene query link for a db_xref reference under the IMGT/GENE-DB prefix, which matches
 * its short name. Every link carries a fixed Homo sapiens species filter.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class ImgtQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        // The reference goes into the query as given, with no prefix stripping or encoding.
        return "https://www.imgt.org/genedb/GENElect?query=2+" + reference + "&species=Homo+sapiens";
    }

    @Override
    public String getShortName() {
        return "IMGT/GENE-DB";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("IMGT/GENE-DB");
    }
}
