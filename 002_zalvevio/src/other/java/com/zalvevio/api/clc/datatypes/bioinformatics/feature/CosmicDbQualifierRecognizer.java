/*
 * Finds COSMIC identifiers in db_xref qualifiers under either of two prefixes and builds a
 * mutation overview address from them. Other input gives null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class CosmicDbQualifierRecognizer extends QualifierRecognizer {

    /**
     * Order matters here. "COSMIC:" is tested before "COSM" because "COSMIC:12600" also starts
     * with "COSM" and would otherwise yield "IC:12600".
     */
    private static final String[] PREFIXES = new String[]{"COSMIC:","COSM"};

    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            for (String prefix : PREFIXES) {
                if (value.startsWith(prefix)) {
                    // Returns at the first matching prefix and cuts exactly its length, so
                    // "COSM12600" gives "12600".
                    return value.substring(prefix.length());
                }
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://cancer.sanger.ac.uk/cosmic/mutation/overview?id=" + reference;
    }
    @Override
    public String getShortName(){
        return "COSMIC";
    }
}
