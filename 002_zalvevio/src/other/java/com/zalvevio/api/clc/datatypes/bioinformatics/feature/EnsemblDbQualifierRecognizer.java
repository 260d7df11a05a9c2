/*
 * Builds a stable-ID lookup address for Ensembl-style identifiers. getReference accepts four
 * qualifier keys, and any value that fails the checks gives null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * Matches Ensembl identifiers (ENS...) and FlyBase identifiers (FB...).
 **/
class EnsemblDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (
                propertyAndValue.getKey().equals("db_xref") ||
                propertyAndValue.getKey().equals("gene_id") ||
                propertyAndValue.getKey().equals("exon_id") ||
                propertyAndValue.getKey().equals("transcript_id")
                ){
            // The value need not be a String, since it goes through toString. A null value stays
            // null instead of being dereferenced.
            Object valueObj = propertyAndValue.getValue();
            String value = valueObj != null ? StringTools.removeQuotes(valueObj.toString()) : null;
            // Besides the prefix, the value must be longer than ten characters: "ENSG0001" (eight)
            // is rejected, while "ENSG00000123" (twelve) is kept whole.
            if(value!=null && (value.startsWith("ENS") || value.startsWith("FB") ) && value.length()>10){
                reference = value;
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://www.ensembl.org/id/" + reference;
    }
    @Override
    public String getShortName(){
        return "ENSEMBL";
    }
}
