package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Holds one allele number. Negative values are the codes -1 to -4 of NotMatchedSequence.
 */
public class AlleleProfile {

    /*
     * The allele number; negative values are the representations of NotMatchedSequence values.
     */
    private final int alleleNumber;


    public static enum NotMatchedSequence {
        /**
         * Three of the four constants share the string "New allele", so a user string cannot be
         * mapped back to one constant.
         */
        SEQUENCE_LENGTH_MATCHES_SOME_ALLELE(-1, "New allele"),

        SEQUENCE_LENGTH_SHORTER_THAN_ALL_ALLELES(-2, "Shorter than all alleles"),

        SEQUENCE_LENGTH_LONGER_THAN_ALL_ALLELES(-3, "New allele"),

        SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES(-4, "New allele");

        /**
         * These maps are filled in the static block after all constants exist. userStrings ends up
         * with two entries.
         */
        private static Map<Integer, NotMatchedSequence> enumMap = new HashMap<>();
        private static Set<String> userStrings = new HashSet<>();

        static {
            for (final NotMatchedSequence current : NotMatchedSequence.values()) {
                enumMap.put(current.alleleNumberRepresentation, current);

                // The strings are stored lower-cased so that containsUserStringIgnoreCase matches
                // "NEW ALLELE" as well.
                userStrings.add(current.stringToUser.toLowerCase());
            }
        }

        private final int alleleNumberRepresentation;
        private final String stringToUser;


        NotMatchedSequence(final int alleleNumberRepresentation, final String stringToUser) {
            this.alleleNumberRepresentation = alleleNumberRepresentation;
            this.stringToUser = stringToUser;
        }


        private static NotMatchedSequence enumRepresentationOf(final Sequence sequence,
                                                               final SortedSet<Integer> alleleLengths) {
            // Empty lengths are handled first because first() and last() throw on an empty
            // SortedSet.
            if (alleleLengths.size() == 0) {
                return SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES;
            }
            final int length = sequence.getLength();
            if (alleleLengths.contains(length)) {
                return SEQUENCE_LENGTH_MATCHES_SOME_ALLELE;
            } else if (length < alleleLengths.first()) {
                return SEQUENCE_LENGTH_SHORTER_THAN_ALL_ALLELES;
            } else if (alleleLengths.last() < length) {
                return SEQUENCE_LENGTH_LONGER_THAN_ALL_ALLELES;
            }
            return SEQUENCE_LENGTH_DIFFERENT_FROM_ALLELES;
        }


        private static int representationOf(final Sequence sequence,
                                            final SortedSet<Integer> alleleLengths) {
            return enumRepresentationOf(sequence, alleleLengths).alleleNumberRepresentation;
        }


        /**
         * Returns the NotMatchedSequence instance for the given allele number representation.
         * Throws an IllegalArgumentException if no such instance exists.
         */
        public static NotMatchedSequence valueOf(final int alleleNumberRepresentation) {
            // This overloads the enum's built-in valueOf(String) with a lookup by number.
            final NotMatchedSequence notMatchedSequence = enumMap.get(alleleNumberRepresentation);
            if (notMatchedSequence == null) {
                throw new IllegalArgumentException("The given number: '" + alleleNumberRepresentation + "' does not represent a " + NotMatchedSequence.class.getSimpleName() + " instance");
            }
            return notMatchedSequence;
        }


        /**
         * The string that should be shown to the user when a sequence does not match any allele in the database.
         *
         * @return The string that should be shown to the user when a sequence does not match any allele in the database.
         */
        public String getStringToUser() {
            return stringToUser;
        }


        /**
         * General purpose method for checking if a given String could be written to a results file by this class.
         *
         * @return Case insensitive matching of the given string with the strings that could represent this class.
         */
        public static boolean containsUserStringIgnoreCase(final String userString) {
            // A null userString throws a NullPointerException here.
            return userStrings.contains(userString.toLowerCase());
        }

    } // ... NotMatchedSequence {


    /**
     * No range check is made; any int is stored as is.
     */
    public AlleleProfile(final int alleleNumber) {
        this.alleleNumber = alleleNumber;
    }


    public AlleleProfile(final Sequence sequence,
                         final SortedSet<Integer> alleleLengths) {
        this.alleleNumber = NotMatchedSequence.representationOf(sequence, alleleLengths);
    }


    public int getAlleleNumber() {
        return alleleNumber;
    }

} // class AlleleProfile
