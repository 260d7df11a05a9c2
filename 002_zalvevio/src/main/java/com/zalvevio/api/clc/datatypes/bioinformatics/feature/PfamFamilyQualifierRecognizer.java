/*
 * Recognizes a Clan qualifier whose value starts with "CL" and builds a clan page address from it.
 * getReference returns the ID, or null for any other key or prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

public class PfamFamilyQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("Clan")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("CL")){
                // The "CL" prefix stays part of the reference, so "CL0016" is returned as is.
                reference = value;
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://pfam.xfam.org/clan/" + reference;
    }
    @Override
    public String getShortName(){
        return "Pfam Family";
    }
    
}
