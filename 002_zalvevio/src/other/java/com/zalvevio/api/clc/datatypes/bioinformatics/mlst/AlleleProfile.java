/*
 * Holds one allele number for a gene. The number is either given directly or is a negative code
 * for a sequence that matched no known allele, classifying its length against the known allele
 * lengths. The nested enum maps each negative code to a label shown to users. It also keeps a
 * lookup from code to constant and a lowercase set of labels for case-insensitive checks. Codes
 * -1, -3 and -4 all carry the label "New allele"; only -2 has its own.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class AlleleProfile {
    /**
     * Non-negative values are shown as allele numbers, while negative ones are read back through
     * NotMatchedSequence.valueOf.
     */
    private final int alleleNumber;

    public AlleleProfile(int alleleNumber) {

        this.alleleNumber = alleleNumber;
    }


    public enum NotMatchedSequence {
        SEQUENCE_LENGTH_MATCHES_SOME_ALLELE(-1, "New allele"),
        SEQUENCE_LENGTH_SHORTER_THAN_ALL_ALLELES(-2, "Shorter than all alleles"),
        SEQUENCE_LENGTH_LONGER_THAN_ALL_ALLELES(-3, "New allele"),
        SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES(-4, "New allele");

        /**
         * Filled in the static block below. userStrings ends with two distinct entries, since
         * three constants share one label.
         */
        private static Map<Integer, NotMatchedSequence> enumMap = new HashMap<Integer, NotMatchedSequence>();
        private static Set<String> userStrings = new HashSet<String>();

        static {
            for (NotMatchedSequence type : NotMatchedSequence.values()) {
                enumMap.put(type.alleleNumberRepresentation, type);
                userStrings.add(type.stringToUser.toLowerCase());
            }
        }

        private final int alleleNumberRepresentation;
        private final String stringToUser;

        NotMatchedSequence(int alleleNumberRepresentation, String stringToUser) {
            this.alleleNumberRepresentation = alleleNumberRepresentation;
            this.stringToUser = stringToUser;
        }

        /**
         * Checks run in order: an empty set gives -4, then exact length match, then shorter than
         * all, then longer than all. With lengths {450, 470, 500}, a sequence of 470 gives -1, 400
         * gives -2, 520 gives -3, and 460 falls between lengths and gives -4.
         */
        private static NotMatchedSequence enumRepresentationOf(Sequence sequence, SortedSet<Integer> allelesLength) {
            if (allelesLength.size() == 0) {
                return SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES;
            }

            final int sequenceLength = sequence.getLength();
            if (allelesLength.contains(sequenceLength)) {
                return SEQUENCE_LENGTH_MATCHES_SOME_ALLELE;
            }
            if (sequenceLength < allelesLength.first()) {
                return SEQUENCE_LENGTH_SHORTER_THAN_ALL_ALLELES;
            }

            if (allelesLength.last() < sequenceLength) {
                return SEQUENCE_LENGTH_LONGER_THAN_ALL_ALLELES;
            }

            return SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES;
        }

        private static int representationOf(Sequence sequence, SortedSet<Integer> allelesLength) {
            return enumRepresentationOf(sequence, allelesLength).alleleNumberRepresentation;
        }

        /**
         * This overloads the generated valueOf(String). Any code outside -1..-4 throws
         * IllegalArgumentException.
         */
        public static NotMatchedSequence valueOf(int alleleNumberRepresentation) {
            NotMatchedSequence type = enumMap.get(alleleNumberRepresentation);

            if (type == null) {
                throw new IllegalArgumentException("The given number: '" + alleleNumberRepresentation + "' does not represent a " + NotMatchedSequence.class.getSimpleName() + " instance");
            }
            return type;
        }

        public String getStringToUser() {
            return stringToUser;
        }

        /**
         * A null argument throws NullPointerException from toLowerCase.
         */
        public static boolean containsUserStringIgnoreCase(String str) {
            return userStrings.contains(str.toLowerCase());
        }
    }


    /**
     * This constructor always stores a negative code, never a real allele number.
     */
    public AlleleProfile(Sequence gene, SortedSet<Integer> allelesLength) {

        this.alleleNumber = NotMatchedSequence.representationOf(gene, allelesLength);
    }

    public int getAlleleNumber() {
        return alleleNumber;
    }
}
