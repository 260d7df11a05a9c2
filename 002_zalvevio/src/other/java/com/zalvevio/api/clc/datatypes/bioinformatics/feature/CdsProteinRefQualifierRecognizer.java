package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class identifies the protein_id field of a feature, then turns that to a link.
 **/
final class CdsProteinRefQualifierRecognizer extends QualifierRecognizer {

    /**
     * Either three letters, five digits and a version (ABC12345.1), or an NP_ or XP_ accession
     * with a version (NP_000001.2).
     */
    private static final Pattern NCBI_PROTEIN_ID_PATTERN = Pattern.compile("(\\p{Alpha}{3}\\d{5}\\.\\d+)|((NP|XP)_\\d+\\.\\d+)");

    @Override
    public String getReference(ClcKeyValue propertyAndValue) {
        if("protein_id".equals(propertyAndValue.getKey())){

            // Accept the value only if the whole of it is a protein ID.
            Object value = propertyAndValue.getValue();
            // Values that are not strings, null included, give null instead of failing a cast.
            if(!(value instanceof String)) return null;
            String refText = StringTools.removeQuotes((String) value);
            Matcher matcher = NCBI_PROTEIN_ID_PATTERN.matcher(refText);
            // matches() needs the whole text to fit, so any trailing text prevents a link. The
            // unquoted text itself is the reference.
            if(matcher.matches()) return refText;
        }
        return null;
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/protein/" + reference;
    }

    @Override
    public String getShortName() {
        return "Protein id";
    }
}
