/*
 * Finds GI numbers in db_xref qualifiers and builds an NCBI protein page address from them. Other
 * keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class GiQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("GI:")){
                // Drops the three characters of "GI:", so "GI:4557329" becomes "4557329".
                reference = value.substring(3);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/protein/" + reference;
    }
    @Override
    public String getShortName(){
        return "GI";
    }

}
