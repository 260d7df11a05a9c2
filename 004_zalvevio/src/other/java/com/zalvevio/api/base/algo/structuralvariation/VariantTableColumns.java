/*
 * Defines the columns of a variant table, each with a title that toString returns. The addNote
 * overloads write a value onto a Feature as an annotation keyed by that title. Null values and
 * empty byte arrays are skipped, but int and double values are always written.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public enum VariantTableColumns {
    SEQUENCE_NAME("Sequence name"),
    FEATURE_TYPE("Feature name"),
    EVIDENCE("Evidence"),
    REGION("Region"),
    START_POS("Start position"),
    END_POS("End position"),
    LENGTH("Length"),
    SIGNATURE_COUNT("# Signatures"),
    READ_COUNT("# Reads"),
    VARIANT_SEQ("Variant sequence"),
    REFERENCE_SEQ("Reference sequence"),
    VARIANT_RATIO("Variant ratio"),
    REPEAT("Repeat"),
    LEFT_BREAKPOINTS("Left breakpoints"),
    RIGHT_BREAKPOINTS("Right breakpoints"),
    MAPPING_SCORES("Mapping scores fraction"),
    NOTE("note"),
    COMPLEXITY("Sequence complexity");


    private final String title;

    VariantTableColumns(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Bytes are turned into text with the DNA alphabet, and a null or zero-length array adds no
     * annotation.
     */
    public void addNote(byte[] item, Feature f) {
        if (item != null && item.length > 0) {
            f.addAnnotation(title, AlphabetTools.convertToString(item, AlphabetTools.getDnaAlphabet()));
        }
    }

    public void addNote(String item, Feature f) {
        if (item != null) {
            f.addAnnotation(title, item);
        }
    }

    public void addNote(DoubleInt item, Feature f) {
        if (item != null) {
            f.addAnnotation(title, item.toString());
        }
    }

    /**
     * Writes the region in its user-facing string form rather than toString.
     */
    public void addNote(Region item, Feature f) {
        if (item != null) {
            f.addAnnotation(title, item.toUserString());
        }
    }

    /**
     * Primitives have no null case and are passed to the feature unconverted, so these two
     * overloads always add an annotation.
     */
    public void addNote(int item, Feature f) {
        f.addAnnotation(title, item);
    }

    public void addNote(double item, Feature f) {
        f.addAnnotation(title, item);
    }
}
