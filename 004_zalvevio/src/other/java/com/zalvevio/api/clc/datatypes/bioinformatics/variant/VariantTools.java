package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.Set;

public class VariantTools {

    public static final String QUAL_KEY = "QUAL";
    public static final String EXACT_MATCH_IN_TRACK_KEY = "Exact match";
    public static final String PARTIAL_MATCH_IN_TRACK_KEY = "Partial MNV match";
    public static final String OVERLAP_MATCH_IN_TRACK_KEY = "Overlap";
    public static final String READ_COUNT_IN_TRACK_KEY = "Read count";
    public static final String READ_COVERAGE_IN_TRACK_KEY = "Read coverage";
    public static final int DEFAULT_LINKAGE_GROUP_RESOLUTION_SIZE = 10;

    /**
     * Implementation note: The forward/reverse balance is defined as the smallest proportion of
     * the forward or the reverse count out of the total, i.e. it ranges
     * from 0 to 0.5.  0.5 is perfect balance, where is something like 0.1
     * indicates that it is almost entirely observed on the forward
     * or reverse strand.
     *
     * @return Calculates the forward/backward strand balance
     * of the variant reads, or null if one of the counts on the variant is null.
     */
    public static Double getForwardReverseBalance(MappingVariant v) {
        Integer forwardCount = v.getForwardCount();
        Integer reverseCount = v.getReverseCount();

        if (forwardCount == null || reverseCount == null) {
            return null;
        } else {
            Double foreward = forwardCount / ((double)forwardCount + (double)reverseCount);
            return foreward > 0.5 ? (1-foreward) : foreward;
        }

    }

    /**
     * @return True if the two variants have same start and end position.
     */
    public static boolean haveSameStartAndEnd(MappingVariant v1, MappingVariant v2) {
        // A null variant or a null alteration on either side counts as not the same.
        if(v1 == null || v2 == null) {
            return false;
        }
        if(v1.getSequenceAlteration() == null || v2.getSequenceAlteration() == null) {
            return false;
        }
        int start1 = v1.getSequenceAlteration().getStart();
        int end1 = v1.getSequenceAlteration().getEnd();
        int start2 = v2.getSequenceAlteration().getStart();
        int end2 = v2.getSequenceAlteration().getEnd();
        return (start1 == start2 && end1 == end2);
    }

    /**
     * Creates a new variant with statistics copied from the given base variant. The new variant
     * will not belong to any linkage group.
     *
     * @param baseVariant the varaint from which to copy properties
     * @param alteration the new sequence alteration
     */
    public static MappingVariant createVariant(MappingVariant baseVariant, SequenceAlteration alteration) {

        // Counts, quality, zygosity, dbxrefs and annotations are copied; the linkage group is
        // always the "none" group.
        MappingVariant newVariant = new MappingVariant(alteration, LinkageGroupImpl.createLinkageGroupNone());
        newVariant.setAverageQuality(baseVariant.getAverageQuality());
        newVariant.setCount(baseVariant.getCount());
        newVariant.setCoverage(baseVariant.getCoverage());
        newVariant.setForwardCount(baseVariant.getForwardCount());
        newVariant.setFrequency(baseVariant.getFrequency());
        newVariant.setProbability(baseVariant.getProbability());
        newVariant.setReverseCount(baseVariant.getReverseCount());
        newVariant.setZygosity(baseVariant.getZygosity());

        // add dbxrefs
        for (String item : (Set<String>) (Set) baseVariant.getDbXrefs()) {
            newVariant.addDbXref(item);
        }

        // add annotations
        NoRemovalIterator<ClcKeyValue> annotationIterator = baseVariant.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            ClcKeyValue annotation = annotationIterator.next();
            newVariant.addAnnotation(annotation.getKey(), annotation.getValue());
        }

        return newVariant;
    }

    public static void setQualAnnotation(MappingVariant variant) {
        if (variant != null) {
            Double probability = variant.getProbability();
            if (probability != null) {
                Double qualValue;
                // A probability of 1 would give -10*log10(0) = infinity, so the value is capped at
                // 200. Example: 0.99 gives 20 and 0.999 gives 30.
                if (probability >= 1.0) {
                    qualValue = 200.0D;
                }
                else {
                    qualValue = -10.0 * Math.log10(1.0 - probability);
                }
                Object[] qualAnnotations = variant.getAnnotation(QUAL_KEY);
                // An existing QUAL is removed first so the variant keeps a single QUAL value.
                if (qualAnnotations.length == 0) {
                    variant.addAnnotation(QUAL_KEY, qualValue);
                } else {
                    variant.removeAnnotation(QUAL_KEY);
                    variant.addAnnotation(QUAL_KEY, qualValue);
                }
            }
        }
    }

    public static Double getQualAnnotation(MappingVariant variant) {
        Double value = null;
        Object qualAnnotation = variant.getFirstAnnotation(QUAL_KEY);
        // A missing or non-numeric QUAL value yields null.
        if (qualAnnotation instanceof Number) {
            Number qualValue = (Number) qualAnnotation;
            value = qualValue.doubleValue();
        }
        return value;
    }


    public static void removeQualAnnotation(MappingVariant variant) {
        variant.removeAnnotation(QUAL_KEY);
    }
}
