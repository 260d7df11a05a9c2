/*
 * Picks an EcoGene identifier out of a db_xref qualifier and builds a gene-info page address from
 * it. getReference returns the ID, or null for any other key or prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class EcoGeneQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("EcoGene:")){
                // Strips the eight-character prefix, so "EcoGene:EG10001" becomes "EG10001".
                reference = value.substring(8);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "http://www.ecogene.org/geneinfo.php?eg_id=" + reference;
    }
    @Override
    public String getShortName(){
        return "EcoGene";
    }

}
