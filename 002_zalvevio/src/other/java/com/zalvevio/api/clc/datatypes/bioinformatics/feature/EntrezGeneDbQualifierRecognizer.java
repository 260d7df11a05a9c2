/*
 * Finds Entrez Gene identifiers in db_xref qualifiers and builds a full gene report address from
 * them. Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class EntrezGeneDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("GeneID")){
                // The six letters "GeneID" are matched but seven characters are cut, dropping the
                // separator too, so "GeneID:672" becomes "672".
                reference = value.substring(7);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + reference;
    }
    @Override
    public String getShortName(){
        return "GeneID";
    }
}
