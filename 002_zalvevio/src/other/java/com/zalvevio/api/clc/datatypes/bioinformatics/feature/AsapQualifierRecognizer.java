/*
 * Finds ASAP identifiers in db_xref qualifiers and builds a feature-info page address from them.
 * Any other key or prefix gives null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class AsapQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("ASAP:")){
                // Drops the five characters of "ASAP:", so "ASAP:ABE-0000012" becomes
                // "ABE-0000012".
                reference = value.substring(5);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://asap.ahabs.wisc.edu/asap/feature_info.php?FeatureID=" + reference;
    }
    @Override
    public String getShortName(){
        return "ASAP";
    }
}
