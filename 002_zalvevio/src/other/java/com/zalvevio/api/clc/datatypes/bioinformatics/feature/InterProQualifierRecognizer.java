/*
 * Finds InterPro identifiers in db_xref qualifiers and builds an entry page address from them.
 * Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class InterProQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("InterPro")){
                // Eight letters are matched and nine characters are cut, dropping a separator too,
                // so "InterPro:IPR000719" becomes "IPR000719".
                reference = value.substring(9);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://www.ebi.ac.uk/interpro/entry/" + reference;
    }
    @Override
    public String getShortName(){
        return "InterPro";
    }

}
