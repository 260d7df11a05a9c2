/*
 * Finds dbEST identifiers in db_xref qualifiers and builds an NCBI EST page address from them.
 * Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class EstDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("dbEST")){
                // Cuts the five letters of "dbEST" plus one separator, so "dbEST:1234567" becomes
                // "1234567".
                reference = value.substring(6);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/nucest/" + reference;
    }
    @Override
    public String getShortName(){
        return "dbEST";
    }

}
