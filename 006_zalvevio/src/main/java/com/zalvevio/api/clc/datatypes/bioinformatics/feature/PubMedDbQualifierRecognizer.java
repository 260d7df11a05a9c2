/*
 * Maps a db_xref reference with the PUBMED prefix to an abstract retrieval link. The URL building
 * is exposed as a static method that needs no recognizer instance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class PubMedDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        return getPubMedUrl(reference);
    }

    @Override
    public String getShortName() {
        return "PUBMED";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("PUBMED");
    }

    /**
     * Static so that other code can build the same link directly. getUrl delegates here, so both
     * paths always produce identical links.
     */
    public static String getPubMedUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&query_hl=1&list_uids=" + reference;
    }
}
