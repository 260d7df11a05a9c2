/*
 * Recognizes SRA run accessions in db_xref values and links them to the NCBI trace run page. The
 * reference is the whole unquoted value, with no prefix removed.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * A recognizer for SRA run
 *https://trace.ncbi.nlm.nih.gov/Traces/sra/?run=SRR1048788
 */

class SraRunQualifierRecognizer extends QualifierRecognizer {

    
    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        if (keyValue.getKey().equals("db_xref")) {
            String value = (String)keyValue.getValue();
            value = StringTools.removeQuotes(value);
            // The value needs at least three characters, since shorter values make substring
            // throw. For example, "SRR1048788" matches on "SRR" and is returned whole.
            if (StringTools.equalsAny(value.substring(0,3), new String[]{"ERR", "SRR", "DRR"})) {
                result = value;
            }
        }
        return result;
    }

    @Override
    public String getUrl(String reference) {
        String url = "https://trace.ncbi.nlm.nih.gov/Traces/sra/?run=" + reference;
        return url;
    }

    @Override
    public String getShortName() {
        return "SRA";
    }

}
