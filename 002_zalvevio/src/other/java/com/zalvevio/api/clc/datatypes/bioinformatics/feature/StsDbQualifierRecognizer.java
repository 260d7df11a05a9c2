/*
 * Extracts UniSTS identifiers from db_xref values and builds NCBI STS page URLs from them,
 * reporting "UniSTS" as the database short name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * A recognizer for STS db
 */
class StsDbQualifierRecognizer extends QualifierRecognizer {


    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        if (keyValue.getKey().equals("db_xref")) {
            String value = (String)keyValue.getValue();
            value = StringTools.removeQuotes(value);
            if (value.startsWith("UniSTS")) {
                // The extra one skips the separator after the prefix, so "UniSTS:12345" yields
                // "12345". A bare "UniSTS" makes substring throw.
                result = value.substring("UniSTS".length() + 1);
            }
        }
        return result;
    }

    @Override
    public String getUrl(String reference) {
        String url = "https://www.ncbi.nlm.nih.gov/genome/sts/sts.cgi?uid=" + reference;
        return url;
    }


    @Override
    public String getShortName() {
        return "UniSTS";
    }

}
