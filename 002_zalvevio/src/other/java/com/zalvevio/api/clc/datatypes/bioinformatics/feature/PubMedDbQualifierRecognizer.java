/*
 * Finds PubMed identifiers in db_xref qualifiers and builds an abstract-view address from them.
 * Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class PubMedDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("PUBMED:")){
                // Drops the seven characters of "PUBMED:", so "PUBMED:12345678" becomes
                // "12345678".
                reference = value.substring(7);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        // The identifier goes last in the query string, after fixed parameters that select the
        // abstract display.
        return "https://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&query_hl=1&list_uids=" + reference;
    }
    @Override
    public String getShortName(){
        return "PUBMED";
    }

}
