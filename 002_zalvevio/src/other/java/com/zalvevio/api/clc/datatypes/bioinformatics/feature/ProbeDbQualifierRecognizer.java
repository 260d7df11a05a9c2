/*
 * Finds dbProbe identifiers in db_xref qualifiers and builds an NCBI probe search address from
 * them. Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class ProbeDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("dbProbe")){
                // Seven letters are matched and eight characters are cut, so "dbProbe:1234"
                // becomes "1234".
                reference = value.substring(8);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/probe/?term=" + reference;
    }
    @Override
    public String getShortName(){
        return "dbProbe";
    }

}
