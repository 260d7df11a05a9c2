/*
 * Maps text to the first enum constant whose getAsString equals it, ignoring case. If no constant
 * matches, it returns null.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

class ImportImmuneUtils {

    static <S extends Enum<S> & AsStringable> S enumFromString(String text, S[] values) {
        for (S s : values) {
            String asString = s.getAsString();
            if (asString.equalsIgnoreCase(text)) {
                return s;
            }
        }
        return null;
    }

    interface AsStringable {
        String getAsString();
    }
}
