package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

/**
 * Known names sort by their position in SequenceKnownAnnotationNames.getAll(). Two unknown names
 * use the collator. An unknown name gets -1 and so sorts before every known name.
 */
public class AnnotationNameComparator implements Comparator<String> {

    public static final Comparator<String> INSTANCE = new AnnotationNameComparator();

    /**
     * Collator for the JVM default locale, so the order of unknown names follows that locale.
     */
    private static final Collator COLLATOR = Collator.getInstance();

    @Override
    public int compare(String n1, String n2) {
        List<String> known = SequenceKnownAnnotationNames.getAll();
        // Look up the indices in the non-negative range when the entries are known, otherwise, the result will be -1
        int r1 = known.indexOf(n1);
        int r2 = known.indexOf(n2);
        // -1 <= r1, r2
        if (r1 < 0 && r2 < 0) {
            // Compare using collator
            return COLLATOR.compare(n1, n2);
        } else {
            // Compare using indices
            return Integer.compare(r1, r2);
        }
    }
}
