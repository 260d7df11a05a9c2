/*
 * Finds PDB identifiers in db_xref qualifiers and builds a structure page address from them. Other
 * keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class PdbDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("PDB")){
                // Cuts "PDB" and the one character after it, so "PDB:1ABC" becomes "1ABC".
                reference = value.substring(4);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://www.rcsb.org/pdb/explore.do?structureId=" + reference;
    }
    @Override
    public String getShortName(){
        return "PDB";
    }

}
