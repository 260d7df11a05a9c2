/*
 * Recognizes GO-terms qualifiers and builds a term detail address for each. getUrl puts the "GO:"
 * prefix back in front of the stored number.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class GoQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("GO-terms")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("GO:")){
                // A value of "GO:0008150" gives "0008150", which getUrl turns back into
                // term=GO:0008150.
                reference = value.substring(3);
            }else if (value.startsWith("-")){
                // A value starting with a dash gives the reference "-" rather than null. Any other
                // value gives null.
                reference = "-";
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://amigo.geneontology.org/cgi-bin/amigo/term_details?term=GO:" + reference;
    }

        @Override
    public String getShortName(){
        return "GO-terms";
    }
    
}
