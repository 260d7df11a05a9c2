/*
 * Static argument checks for writing a run of values into an array that spans one chromosome. One
 * check is for linear chromosomes and one for circular ones, and both report a bad range with
 * IllegalArgumentException.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

public class ArrayTrackletRangeChecks {
    public static void validateAddRange(Chromosome chromosome, int position, int valuesLength) {
        // The whole run must fit within the chromosome. For length 100 and position 95, five
        // values end exactly at 100 and pass, while six values fail.
        if (position < 0 || position + valuesLength > chromosome.getLength()) {
            throw new IllegalArgumentException("The position range of the provided values (from " + position + " to " + (position + valuesLength) + ") extends beyond the valid range for chromosome " + chromosome.getName() + " (from 0 to " + chromosome.getLength() + ")");
        }
    }

    public static void validateAddRangeCircular(Chromosome chromosome, int position, int valuesLength) {
        // Only the start must lie inside the chromosome, so the run may wrap past the end. For
        // length 100, position 95 with 10 values passes, but 101 values fail.
        if (position < 0 || position >= chromosome.getLength()) {
            throw new IllegalArgumentException("The position " + position + " is outside the range of the chromosome " + chromosome.getName() + " (from 0 to " + (chromosome.getLength() - 1) + ")");
        }
        if (valuesLength > chromosome.getLength()) {
            throw new IllegalArgumentException("The number of the values (" + valuesLength + ") exceeds the length of the chromosome (" + chromosome.getLength() + ")");
        }
    }

}
