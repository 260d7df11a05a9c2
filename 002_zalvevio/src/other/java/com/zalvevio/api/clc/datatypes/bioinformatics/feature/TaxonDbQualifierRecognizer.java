/*
 * Extracts taxonomy ids from db_xref values and links them to the NCBI taxonomy browser. Unlike
 * the sibling recognizers, any exception while reading the value yields null instead of
 * propagating.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * A recognizer for Taxon db
 */
class TaxonDbQualifierRecognizer extends QualifierRecognizer {


    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        try {
            if (keyValue.getKey().equals("db_xref")) {
                String value = (String)keyValue.getValue();
                value = StringTools.removeQuotes(value);
                if (value.startsWith("taxon")) {
                    // Skips "taxon" plus one separator, so "taxon:9606" gives "9606". A bare
                    // "taxon" throws here and is caught below, leaving null.
                    result = value.substring("taxon".length() + 1);
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }
        return result;
    }

    @Override
    public String getUrl(String reference) {
        String url = "https://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + reference;
        return url;
    }


    @Override
    public String getShortName() {
        return "taxon";
    }
}
