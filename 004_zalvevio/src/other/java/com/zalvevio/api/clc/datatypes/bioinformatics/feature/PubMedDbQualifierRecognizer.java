package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "PUBMED" (typically produced
 * by the format converter for NCBI).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class PubMedDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public java.lang.String getUrl(java.lang.String shortQualifierValue) {
      // The value is appended unchanged as list_uids. The fixed parameters request the abstract
      // view for that single record.
      return "https://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&query_hl=1&list_uids=" + shortQualifierValue;
    }

    @Override
    public java.lang.String getShortName() {
      return "PUBMED";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
      return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<java.lang.String> getDbPrefix() {
      // The prefix is upper case "PUBMED" and equals the short name.
      return Optional.of("PUBMED");
    }


}
