/*
 * Finds MIM numbers in db_xref qualifiers and builds an NCBI OMIM page address from them. Other
 * keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class MimDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("MIM")) {
                // Cuts "MIM" and the character after it, so "MIM:600185" becomes "600185".
                reference = value.substring(4);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/omim/" + reference;
    }

    @Override
    public String getShortName(){
        return "MIM";
    }
}
