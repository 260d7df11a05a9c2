package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.Set;

/**
 * Collection of reusable static methods for variants.
 *
 */
public class VariantTools {

    /*
     * The following are tracks and annotations names that are expected by the variant data types
     */
    public static final String QUAL_KEY = "QUAL";
    public static final String EXACT_MATCH_IN_TRACK_KEY = "Exact match";
    public static final String PARTIAL_MATCH_IN_TRACK_KEY = "Partial MNV match";
    public static final String OVERLAP_MATCH_IN_TRACK_KEY = "Overlap";
    public static final String READ_COUNT_IN_TRACK_KEY = "Read count";
    public static final String READ_COVERAGE_IN_TRACK_KEY = "Read coverage";

    public static final int DEFAULT_LINKAGE_GROUP_RESOLUTION_SIZE = 10;

    /**
     * The balance of the forward and reverse reads involved in a variant. The forward count divides
     * the sum of the counts, but when this quotient is greater than 0.5 it is substracted from 1.
     *
     * @param variant the analyzed variant
     * @return <code>null</code> if either count is missing, otherwise the balance.
     */
    public static Double getForwardReverseBalance(final MappingVariant variant) {
        final Integer forwardReads = variant.getForwardCount();
        final Integer reverseReads = variant.getReverseCount();
        if(forwardReads == null || reverseReads == null) {
            return null;
        } else {
            // The cast to double avoids integer division. Example: 30 forward and 10 reverse gives
            // 0.75, which is folded to 0.25, so the result lies in 0 to 0.5. With both counts zero
            // this is 0/0, which is NaN, and NaN is returned because NaN > 0.5 is false.
            final Double ratio = forwardReads / ((double) forwardReads + reverseReads);
            return ratio > 0.5 ? 1 - ratio : ratio;
        }
    }

    /**
     * Determines whether two variants have same start and end position in the genome
     *
     * @param first The first variant
     * @param second The second variant
     * @return <code>true</code> if the start and end position of the supplied variants are identical. Otherwise <code>
     *         false</code> is returned
     */
    public static boolean haveSameStartAndEnd(final MappingVariant first, final MappingVariant second) {
        // Missing variants or alterations count as a mismatch rather than throwing.
        if(first == null || second == null || first.getSequenceAlteration() == null || second.getSequenceAlteration() == null) {
            return false;
        }
        final int aStart = first.getSequenceAlteration().getStart();
        final int aEnd = first.getSequenceAlteration().getEnd();
        final int bStart = second.getSequenceAlteration().getStart();
        final int bEnd = second.getSequenceAlteration().getEnd();
        return (aStart == bStart && aEnd == bEnd);
    }

    /*
     * Creates a new variant for the given sequence alteration and copies the data of the given variant to it
     */
    public static MappingVariant createVariant(final MappingVariant variant, final SequenceAlteration newSAL) {
        // The copy gets a fresh linkage group and the given alteration. Only the fields and
        // annotations below are carried over.
        MappingVariant newVar = new MappingVariant(newSAL, LinkageGroupImpl.create());

        newVar.setAverageQuality(variant.getAverageQuality());
        newVar.setCount(variant.getCount());
        newVar.setCoverage(variant.getCoverage());
        newVar.setForwardCount(variant.getForwardCount());
        newVar.setFrequency(variant.getFrequency());
        newVar.setProbability(variant.getProbability());
        newVar.setReverseCount(variant.getReverseCount());
        newVar.setZygosity(variant.getZygosity());


        // Unchecked cast of a raw set. Every element must be a String or the loop throws
        // ClassCastException.
        for ( final String xRef : (Set<String>) (Set) variant.getDbXrefs() ) {
            newVar.addDbXref(xRef);
        }

        final NoRemovalIterator it = variant.getAnnotationIterator();
        while (it.hasNext()) {
            ClcKeyValue kvp = (ClcKeyValue)it.next();
            newVar.addAnnotation(kvp.getKey(), kvp.getValue());
        }

        return newVar;
    }

    /**
     * Stores the Phred-scaled probability as the QUAL annotation. Does nothing when the variant or
     * its probability is null.
     */
    public static void setQualAnnotation(final MappingVariant var) {
        if(var != null) {
            final Double probabilityOfMutation = var.getProbability();
            if(probabilityOfMutation != null) {
                final Double phredQual;
                // log10(0) is negative infinity, so a probability of 1 or more would give an
                // infinite score. It is capped at 200 instead.
                if(probabilityOfMutation >= 1d) {
                    phredQual = 200.0;
                } else {
                    // Example: probability 0.99 gives -10 * log10(0.01) = 20, and 0.999 gives 30.
                    phredQual = -10 * Math.log10(1d - probabilityOfMutation);
                }


                // Any existing QUAL value is removed before adding, so the key is replaced rather
                // than holding a second value beside the old one.
                if(var.getAnnotation(QUAL_KEY).length == 0) {
                    var.addAnnotation(QUAL_KEY, phredQual);
                } else {
                    var.removeAnnotation(QUAL_KEY);
                    var.addAnnotation(QUAL_KEY, phredQual);
                }
            }

        }
    }

    /**
     * Returns null when there is no QUAL annotation or when its first value is not a Number.
     */
    public static Double getQualAnnotation(final MappingVariant var) {
        
        Object value = var.getFirstAnnotation(QUAL_KEY);
        if(value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            return null;
        }
    }

    public static void removeQualAnnotation(final MappingVariant var) {
        var.removeAnnotation(QUAL_KEY);
    }

   
}
