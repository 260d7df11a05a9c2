/*
 * Finds GeneCards references in db_xref qualifiers and builds a GeneCards page address from them.
 * getUrl chooses the kind of page from the reference itself.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class GeneCardsQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("GeneCards:")){
                // Removes the ten-character "GeneCards:" prefix, so "GeneCards:BRCA2" gives
                // "BRCA2".
                reference = value.substring(10);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        // References starting with "ENS" go to a keyword search and all others go to a gene card,
        // so "BRCA2" takes the second branch.
        if (reference.startsWith("ENS")){
            return "http://www.genecards.org/index.php?path=/Search/keyword/" + reference;
        } else {
            return "http://www.genecards.org/cgi-bin/carddisp.pl?gene=" + reference;
        }
    }
    @Override
    public String getShortName(){
        return "Gene Cards";
    }
}
