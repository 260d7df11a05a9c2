package com.zalvevio.baseimplementation.formats;

/**
 * Variant kinds
 */
public class VariantKinds {
    public enum VariantKind {
        /**
         * Short and long names (ins/insertion, del/deletion, sub/substitution) are separate
         * constants. Only insertion and ins set isInsertion.
         */
        SNP(false), SNV(false), insertion(true), ins(true), deletion(false), del(false), substitution(false), sub(false),
        sequence_alteration(false), indel(false),
        variant(false), MNP(false);

        public boolean isInsertion;

        VariantKind(boolean isInsertion) {
            this.isInsertion = isInsertion;
        }

        /**
         * Alternative to 'valueOf' that returns null instead of throwing an
         * exception.
         *
         * @param value String value corresponding to a VariantKind
         * @return enumerated value for value, or null if none exists
         */
        public static VariantKind fromString(String value) {
            // Matches names ignoring case. A null value matches nothing and yields null.
            for (VariantKind type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

}
