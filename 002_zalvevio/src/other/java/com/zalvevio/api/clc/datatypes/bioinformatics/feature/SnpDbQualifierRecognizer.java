/*
 * Turns dbSNP db_xref values into references and dbSNP lookup URLs. getReference strips the quotes
 * and one of two prefixes, getUrl appends the reference to a query string, and getShortName gives
 * the label that getDbXrefKey reports.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

/*
 * A recognizer for dbSNP
 */
class SnpDbQualifierRecognizer extends QualifierRecognizer {


    private static final String[] PREFIXES = {"dbSNP:", "rs"};


    @Override
    public String getReference(ClcKeyValue keyValue) {
        String result = null;
        if (keyValue.getKey().equals("db_xref")) {
            String value = (String)keyValue.getValue();
            value = StringTools.removeQuotes(value);
            // Each prefix is tested, so "dbSNP:rs123" gives "rs123" while "rs123" gives "123".
            for (String prefix : PREFIXES) {
                if (value.startsWith(prefix)) {
                    result = value.substring(prefix.length());
                }
            }
        }
        return result;
    }

    @Override
    public String getUrl(String reference) {
        String url = "https://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=" + reference;
        return url;
    }

    @Override
    public String getShortName() {
        return "dbSNP";
    }

}
