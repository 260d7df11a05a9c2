/*
 * Maps the six-digit number of an NC_ accession, as matched by ImportTools, to a lower-case
 * chromosome name for each species, or null when the number is unknown.
 */
package com.zalvevio.api.base.bioinformatics.gis.imports;

public enum Species {
    HUMAN {
        @Override
        public String getCanonicalNameFromNcValue(String ncValue) {
            // Leading zeros vanish here, so "000023" parses to 23 and yields "x".
            int value = Integer.parseInt(ncValue);
            if (value >= 1 && value <= 22) {
                return ""+value;
            }
            if (value == 23) {
                return "x";
            }
            if (value == 24) {
                return "y";
            }
            if (value == 1807 || value == 12920) {
                return "m";
            }
            return null;
        }
    };
    public abstract String getCanonicalNameFromNcValue(String ncValue);
}
