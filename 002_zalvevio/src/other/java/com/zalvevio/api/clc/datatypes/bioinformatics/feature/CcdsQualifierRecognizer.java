/*
 * Finds CCDS identifiers in db_xref qualifiers and builds an NCBI browse address from them. Any
 * other key or prefix gives null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class CcdsQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("CCDS:")){
                // Removes the five-character "CCDS:" prefix, so "CCDS:CCDS30547.1" becomes
                // "CCDS30547.1".
                reference = value.substring(5);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        // The reference sits inside the query string and is followed by fixed organism and build
        // parameters.
        return "https://www.ncbi.nlm.nih.gov/CCDS/CcdsBrowse.cgi?REQUEST=CCDS&DATA=" + reference + "&ORGANISM=0&BUILDS=ALLBUILDS";
    }
    @Override
    public String getShortName(){
        return "CCDS";
    }
}
