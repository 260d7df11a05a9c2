/*
 * Reads a list of DNA keys of one common length from the text field. getValue splits the
 * uppercased text, checks each token against the DNA alphabet and its length against the first
 * token, and returns null on any failure. canValidate only tests that result for non-null.
 * setValue writes a list back joined by ", ", a form that getValue splits again.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Field that validates oligo nucleotide keys, separated by: "," or ; or any
 * number of standard whitespaces (ie spaces, linebreaks, tabulations)
 */
public class ClcValidatedSampleKeysInputField extends ClcValidatedInputField {

    private static final long serialVersionUID = -8509342957472023325L;

    /**
     * Each single comma, semicolon or whitespace character splits, so a run such as ", " yields
     * empty tokens that getValue skips.
     */
    private static final Pattern SPLIT = Pattern.compile("[,;\\s+]");

    @Override
    public boolean canValidate() {
        return getValue() != null;
    }

    /**
     * Provides the entered keys as a list.
     * 
     * @return the value, or null if illegal
     */
    public List<String> getValue() {
        List<String> result = new ArrayList<String>();
        final String s = getText().toUpperCase();
        if (StringTools.isEmptyOrNull(s)) {
            return null;
        }
        String sequences[] = SPLIT.split(s);
        int length = -1; // keys length
        for (String key : sequences) {
            if (key.length() == 0) {
                continue;
            }
            key = this.cleanUp(key);
            if (key == null) {
                return null;
            }
            // The first non-empty key fixes the length. For example, "ACG, TTA" gives [ACG, TTA],
            // while "ACG,TT" returns null.
            if (length == -1) {
                length = key.length();
            } else {
                if (length != key.length()) {
                    return null;
                }
            }
            result.add(key);
        }
        // Text made only of separators leaves no keys and counts as invalid.
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    private String cleanUp(String seq) {
        seq = seq.trim().toUpperCase();
        int n = seq.length();
        for (int i = 0; i < n; ++i) {
            final char c = seq.charAt(i);
            // Any character without a DNA symbol index makes the whole key, and so getValue,
            // invalid.
            final int a = AlphabetTools.getDnaAlphabet().getSymbolIndex(c);
            if (a == -1) {
                return null;
            }
        }
        return seq;
    }

    public void setValue(List<String> sampleKeys) {
        // A list that Null.isEmpty reports as empty clears the field, and getValue then reads it
        // back as null.
        if (Null.isEmpty(sampleKeys)) {
            setText("");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String key : sampleKeys) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(key);
            }
            setText(sb.toString());
        }
    }

    @Override
    public String getIllegalReason() {
        return "Illegal input: sample keys must be equal length oligonucleotides, separated by \",\"'s, \";\"'s or \"spaces\".";
    }

}
