/*
 * Recognizes UniProtKB/Swiss-Prot accessions in db_xref values and links them to their UniProt
 * entry page. checkForDbXref tries this recognizer before the TrEMBL one, and both use the same
 * URL form.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * A recognizer for UniProtKB/Swiss-Prot
 */
class UniProtKbAndSwissProtQualifierRecognizer extends QualifierRecognizer {


    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        if (keyValue.getKey().equals("db_xref")) {
            String value = (String)keyValue.getValue();
            value = StringTools.removeQuotes(value);
            if (value.startsWith("UniProtKB/Swiss-Prot")) {
                // The prefix is 20 characters and adding one drops the separator, so
                // "UniProtKB/Swiss-Prot:P12345" gives "P12345".
                result = value.substring("UniProtKB/Swiss-Prot".length() + 1);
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
        return "UniProtKB/Swiss-Prot";
    }

}
