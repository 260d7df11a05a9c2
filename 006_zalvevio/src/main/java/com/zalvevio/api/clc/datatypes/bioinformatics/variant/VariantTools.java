/*
 * Static helpers for variants: a strand balance ratio, a start/end match test, copying a variant's
 * measurements onto a new sequence alteration, keeping a QUAL annotation derived from the
 * variant's probability, and a total ordering of variants. The ordering in compareVariants
 * compares alteration, zygosity, mapping statistics, sorted dbxrefs and then sorted annotations.
 * Annotations are sorted and compared by compareClcKeyValue, which relies on forceCompare for keys
 * and values. The class holds no mutable state; its string constants are annotation keys.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;

public class VariantTools {
    public static final String QUAL_KEY = "QUAL";

    public static final String EXACT_MATCH_IN_TRACK_KEY     = "Exact match";
    public static final String PARTIAL_MATCH_IN_TRACK_KEY   = "Partial MNV match";
    public static final String OVERLAP_MATCH_IN_TRACK_KEY   = "Overlap";
    public static final String READ_COUNT_IN_TRACK_KEY      = "Read count";
    public static final String READ_COVERAGE_IN_TRACK_KEY   = "Read coverage";

    public static final int DEFAULT_LINKAGE_GROUP_RESOLUTION_SIZE = 10;

    /**
     * Returns the share of the smaller strand, folded into 0 to 0.5. For example, forward 30 and
     * reverse 10 gives 30/40 = 0.75, which is above 0.5, so 0.25 is returned. It returns null if
     * either count is missing. When both counts are zero the division is 0/0, giving NaN, which
     * fails the > 0.5 test and is returned as NaN.
     */
    public static Double getForwardReverseBalance(MappingVariant v) {
        Integer forwardCount = v.getForwardCount();
        Integer reverseCount = v.getReverseCount();
        if (forwardCount != null && reverseCount != null)
        {
            Double result = (double) forwardCount / ((double) forwardCount + (double) reverseCount);
            if (result > 0.5)
            {
                result = 1.0 - result;
            }
            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns false whenever either variant or either alteration is null, so two variants both
     * lacking alterations never count as matching.
     */
    public static boolean haveSameStartAndEnd(MappingVariant v1, MappingVariant v2) {
        if (v1 != null && v2 != null && v1.getSequenceAlteration() != null && v2.getSequenceAlteration() != null) {
            int start1 = v1.getSequenceAlteration().getStart();
            int end1 = v1.getSequenceAlteration().getEnd();
            int start2 = v2.getSequenceAlteration().getStart();
            int end2 = v2.getSequenceAlteration().getEnd();
            return start1 ==start2 && end1 == end2;
        }
        return false;
    }

    /**
     * The copy takes the given alteration and a fresh "none" linkage group instead of the source's
     * own. Every other scalar field is copied. Dbxrefs and annotations are re-added one at a time
     * rather than shared.
     */
    public static MappingVariant createVariant(MappingVariant v, SequenceAlteration sequenceAlteration) {

        MappingVariant cloned = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());

        cloned.setAverageQuality(v.getAverageQuality());
        cloned.setCount(v.getCount());
        cloned.setCoverage(v.getCoverage());
        cloned.setForwardCount(v.getForwardCount());
        cloned.setFrequency(v.getFrequency());
        cloned.setProbability(v.getProbability());
        cloned.setReverseCount(v.getReverseCount());
        cloned.setZygosity(v.getZygosity());
        for (String dbXref : v.getDbXrefs()) {
            cloned.addDbXref(dbXref);
        }
        NoRemovalIterator<ClcKeyValue> annotationIterator = v.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            ClcKeyValue clcKeyValue = annotationIterator.next();
            cloned.addAnnotation(clcKeyValue.getKey(), clcKeyValue.getValue());
        }
        return cloned;
    }

    /**
     * Does nothing for a null variant or a missing probability.
     */
    public static void setQualAnnotation(MappingVariant var) {
        if (var == null) {
            return;
        }
        Double prob = var.getProbability();
        if (prob == null)
            return;

        // QUAL = -10 * log10(1.0 - p), capped at 200 when p >= 1.0
        Double qual;
        if (prob >= 1.0D) {
            // Math.log10(0) is negative infinity, so without this cap p = 1.0 would give an
            // infinite QUAL.
            qual = 200.0D;
        }
        else {
            // For example, p = 0.99 gives -10 * log10(0.01) = 20.
            qual = -10.0D * Math.log10(1.0D - prob);
        }
        // Any earlier QUAL values are removed before adding, so the variant ends up with exactly
        // one QUAL entry either way.
        if (var.getAnnotation(QUAL_KEY).length == 0) {
            var.addAnnotation(QUAL_KEY, qual);
        } else {
            var.removeAnnotation(QUAL_KEY);
            var.addAnnotation(QUAL_KEY, qual);
        }
    }

    /**
     * Returns null when QUAL is absent or its first value is not numeric.
     */
    public static Double getQualAnnotation(MappingVariant var) {
        Object annotation = var.getFirstAnnotation(QUAL_KEY);
        if (annotation instanceof Number) {
            return ((Number) annotation).doubleValue();
        }
        return null;
    }

    public static void removeQualAnnotation(MappingVariant var) {
        var.removeAnnotation(QUAL_KEY);
    }

    /**
     * A natural ordering of variants
     */
    public static int compareVariants(Variant a, Variant b) {
        // Sequence alteration: start, end, type, alteration string
        SequenceAlteration seqAltA = a.getSequenceAlteration();
        // A null sequence alteration on either variant makes these calls throw a
        // NullPointerException.
        SequenceAlteration seqAltB = b.getSequenceAlteration();
        int compare = Integer.compare(seqAltA.getStart(), seqAltB.getStart());
        if (compare != 0)
            return compare;
        compare = Integer.compare(seqAltA.getEnd(), seqAltB.getEnd());
        if (compare != 0)
            return compare;
        compare = seqAltA.getType().compareTo(seqAltB.getType());
        if (compare != 0)
            return compare;
        compare = seqAltA.getAlterationString().compareTo(seqAltB.getAlterationString());
        if (compare != 0)
            return compare;

        // Zygosity
        compare = Null.compare(a.getZygosity(), b.getZygosity());
        if (compare != 0)
            return compare;

        // Mapping variant : count, coverage, frequency, probability, forward count, reverse count, average quality
        if (a instanceof MappingVariant && b instanceof MappingVariant) {
            // These statistics are only compared when both variants are mapping variants. For
            // mixed types or plain variants the comparison continues with dbxrefs.
            MappingVariant mva = (MappingVariant) a;
            MappingVariant mvb = (MappingVariant) b;
            compare = Null.compare(mva.getCount(), mvb.getCount());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getCoverage(), mvb.getCoverage());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getFrequency(), mvb.getFrequency());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getProbability(), mvb.getProbability());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getForwardCount(), mvb.getForwardCount());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getReverseCount(), mvb.getReverseCount());
            if (compare != 0)
                return compare;
            compare = Null.compare(mva.getAverageQuality(), mvb.getAverageQuality());
            if (compare != 0)
                return compare;
        }

        // Dbxrefs, sorted
        compare = IteratorTools.compare(
                a.getDbXrefs().stream().sorted().iterator(),
                b.getDbXrefs().stream().sorted().iterator());
        // Dbxrefs are sorted first, so their insertion order never affects the result.
        if (compare != 0)
            return compare;

        // Annotations, sorted by key and value
        compare = IteratorTools.compare(
                sortedAnnotations(a),
                sortedAnnotations(b),
                VariantTools::compareClcKeyValue);
        // Reaching 0 means every compared field matched.
        if (compare != 0)
            return compare;

        // Here we end if there is no difference
        return 0;
    }

    /**
     * Sorting by compareClcKeyValue makes the annotation comparison independent of insertion
     * order.
     */
    private static Iterator<ClcKeyValue> sortedAnnotations(Variant variant) {
        return IteratorTools.stream(variant.getAnnotationIterator())
                .sorted(VariantTools::compareClcKeyValue)
                .iterator();
    }

    /**
     * Null entries sort before non-null ones. For example, a = null and b non-null gives
     * Boolean.compare(false, true) = -1, and two nulls compare as 0. Keys are compared first and
     * values break ties.
     */
    public static int compareClcKeyValue(ClcKeyValue a, ClcKeyValue b) {
        if (a == null || b == null)
            return Boolean.compare(a != null, b != null);
        int compare = forceCompare(a.getKey(), b.getKey());
        if (compare != 0)
            return compare;
        return forceCompare(a.getValue(), b.getValue());
    }

    /**
     * The natural ordering is tried first. If compareTo throws ClassCastException, for example a
     * number against a string, the toString forms decide instead. A zero from compareTo also falls
     * through to the string comparison, so values equal under compareTo but printed differently
     * still order apart.
     */
    private static int forceCompare(Object a, Object b) {
        if (a == null || b == null)
            return Boolean.compare(a != null, b != null);
        if (a instanceof Comparable && b instanceof Comparable) {
            try {
                int compare = ((Comparable) a).compareTo(b);
                if (compare != 0)
                    return compare;
            } catch (ClassCastException cce) {
                // ignore, fall back to string comparison
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
