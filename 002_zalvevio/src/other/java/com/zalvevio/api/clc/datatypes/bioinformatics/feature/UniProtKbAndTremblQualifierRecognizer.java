/*
 * Recognizes UniProtKB/TrEMBL accessions in db_xref values, returns the accession after the prefix
 * and builds the same UniProt entry URL as the Swiss-Prot recognizer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * A recognizer for UniProtKB/TrEMBL
 */
class UniProtKbAndTremblQualifierRecognizer extends QualifierRecognizer {


    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        if (keyValue.getKey().equals("db_xref")) {
            String value = (String)keyValue.getValue();
            value = StringTools.removeQuotes(value);
            if (value.startsWith("UniProtKB/TrEMBL")) {
                // The 16-character prefix plus one separator is cut off, so
                // "UniProtKB/TrEMBL:Q9XYZ1" gives "Q9XYZ1". A bare prefix makes substring throw.
                result = value.substring("UniProtKB/TrEMBL".length() + 1);
            }
        }
        return result;
    }

    @Override
    public String getUrl(String reference) {
        String url = "http://www.uniprot.org/entry/" + reference;
        return url;
    }


    @Override
    public String getShortName() {
        return "UniProtKB/TrEMBL";
    }

}
