/*
 * Maps a db_xref reference with the PDB prefix to a structure page link. The short name and prefix
 * are the same string.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class PdbDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        // The reference is passed as the structureId query value exactly as given.
        return "https://www.rcsb.org/pdb/explore.do?structureId=" + reference;
    }

    @Override
    public String getShortName() {
        return "PDB";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("PDB");
    }
}
