/*
 * Finds conserved-domain identifiers in db_xref qualifiers and builds an NCBI domain-server
 * address from them. Other keys or prefixes give null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class ConservedDomainQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        String reference = null;
        if (propertyAndValue.getKey().equals("db_xref")) {
            String value = StringTools.removeQuotes((String) propertyAndValue.getValue());
            if (value.startsWith("CDD")){
                // The test matches only the three letters "CDD", but four characters are cut, so
                // the character after them goes too: "CDD:214567" becomes "214567".
                reference = value.substring(4);
            }
        }
        return reference;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/Structure/cdd/cddsrv.cgi?uid=" + reference;
    }
    @Override
    public String getShortName(){
        return "CDD";
    }

}
