/*
 * Recognizes an Accession qualifier whose value starts with "PF" and builds a family page address
 * from it. getReference returns the ID, or null for any other key or prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

public class PfamClanQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("Accession")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("PF")){
                // The whole value is kept with its prefix, so "PF00069" is passed on unchanged.
                reference = value;
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://pfam.xfam.org/family/" + reference;
    }
    @Override
    public String getShortName(){
        return "Pfam Clan";
    }
    
}
