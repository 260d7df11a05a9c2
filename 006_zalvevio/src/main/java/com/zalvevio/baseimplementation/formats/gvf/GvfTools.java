/*
 * Names the variant types a GVF type column can hold, each flagged with whether it marks an
 * insertion, and maps text back to a type.
 */
package com.zalvevio.baseimplementation.formats.gvf;

/**
 * Tools for parsing and writing gvf files.
 *
 */
public class GvfTools {
    public enum GvfVariantType {
        SNP(false),
        SNV(false),
        insertion(true),
        ins(true),
        deletion(false),
        del(false),
        substitution(false),
        sub(false),
        sequence_alteration(false),
        indel(false),
        variant(false),
        MNP(false);

        public boolean isInsertion;

        GvfVariantType(boolean isInsertion) {
            this.isInsertion = isInsertion;
        }

        /**
         * Matches names case-insensitively, so "snp" gives SNP; an unknown or null value returns
         * null.
         */
        public static GvfVariantType fromString(String value) {
            for (GvfVariantType gffVariationType : values())
                if (gffVariationType.name().equalsIgnoreCase(value))
                    return gffVariationType;

            return null;
        }
    }
}
