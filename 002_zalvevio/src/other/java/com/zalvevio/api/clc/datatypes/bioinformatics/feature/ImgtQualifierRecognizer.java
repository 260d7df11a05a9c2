/*
 * Finds IMGT/GENE-DB identifiers in db_xref qualifiers and builds a gene selection query from
 * them. Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

public class ImgtQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("IMGT/GENE-DB:")){
                // "IMGT/GENE-DB:" is thirteen characters long, so "IMGT/GENE-DB:TRBV7-9" becomes
                // "TRBV7-9".
                reference = value.substring(13);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        // Only the reference varies in this address; the query type and species parameters are
        // fixed.
        return "http://www.imgt.org/IMGT_GENE-DB/GENElect?query=2+" + reference + "&species=Homo+sapiens";
    }
    @Override
    public String getShortName(){
        return "IMGT/GENE-DB";
    }
    
}
