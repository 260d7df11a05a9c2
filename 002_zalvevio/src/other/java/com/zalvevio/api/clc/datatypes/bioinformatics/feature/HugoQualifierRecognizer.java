/*
 * Finds HGNC identifiers in db_xref qualifiers and builds a gene-name data page address from them.
 * Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class HugoQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("HGNC:")){
                // Cuts the five-character "HGNC:" prefix, so "HGNC:1101" becomes "1101".
                reference = value.substring(5);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://www.genenames.org/data/hgnc_data.php?hgnc_id=" + reference;
    }
    @Override
    public String getShortName(){
        return "HGNC";
    }
    
}
