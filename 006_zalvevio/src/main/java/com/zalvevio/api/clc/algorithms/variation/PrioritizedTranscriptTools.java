/*
 * Picks, for a variant span and a set of values each tied to a transcript, at most one value per
 * gene: the one whose transcript has the best priority, where a smaller number wins. A
 * transcript's priority comes from its Priority annotation, and its gene key from the first
 * present of Parent, gene and gene_name. The variant-based entry point runs stages in order and
 * stops at the first that yields something. First it takes transcripts whose region intersects the
 * span. Next, if flanking is enabled and no transcript region touches the span, it takes all
 * transcripts. Last, it takes transcripts whose region holes intersect the span. All methods are
 * static and keep no state between calls.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Selects values belonging to the highest priority transcripts.
 */
public class PrioritizedTranscriptTools {

    /**
     * Chooses the part of a transcript a variant is tested against: EXON uses the transcript's own
     * region, INTRON the holes of that region as computed by RegionTools.
     */
    private static enum RegionType {
        EXON {
            @Override
            Region getRegionFromTranscript(Feature transcript) {
                return transcript.getRegion();
            }
        },
        INTRON {
            @Override
            Region getRegionFromTranscript(Feature transcript) {
                return RegionTools.getHolesAsRegion(transcript.getRegion());
            }
        };
        abstract Region getRegionFromTranscript(Feature transcript);
    }

    /**
     * A missing, unparsable or non-numeric value under this key makes getPriority return null,
     * which drops the transcript from every selection.
     */
    public static final String PRIORITY_ANNOTATION = "Priority";
    /**
     * First annotation tried for the gene key; gene and gene_name are the fallbacks in getGeneId.
     */
    public static final String TAG_PARENT = "Parent";

    public static List<DnaChange> selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGeneOrIntron(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues,
            GeneFlankingSettings geneFlankingSettings) {
        // Reduces the settings to their single flag; the boolean overload does the work.
        return selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGeneOrIntron(start, end, wrappedValues, geneFlankingSettings.isAnyGeneFlanking());
    }

    public static List<DnaChange> selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGeneOrIntron(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues,
            boolean isAnyGeneFlanking) {
        // Copies the stage result into a new list, so a null result from the stages becomes an
        // empty list for the caller.
        List<DnaChange> result = CreateList.of();
        List<DnaChange> dnaChanges = selectWithHighestPrioritiesIntersectingOnExonOrFlankingGeneOrIntron(start, end, wrappedValues, isAnyGeneFlanking);
        if (dnaChanges != null) {
            result.addAll(dnaChanges);
        }
        return result;
    }
    
    /**
     * Select values for highest priority transcripts - max one transcript
     * per gene.
     */
    public static <T> List<T> selectWithHighestPriorityPerStrand(Collection<ValueForCdsAndTranscript<T>> wrappedValues) {
        // Groups by gene key, not by strand, and applies no region filter; the capacity of 2 is
        // only an initial size hint.
        List<T> result = new ArrayList<T>(2);
        result.addAll(selectWithHighestPriorities(wrappedValues));
        return result;
    }

    /**
     * Keeps two maps keyed by gene, holding the value chosen so far and its priority. A later
     * transcript replaces the stored one when its priority is smaller or equal, so ties go to the
     * last one seen. For example, with 2 stored, a new 1 replaces it and a new 3 is skipped.
     */
    private static <T> List<T> selectWithHighestPriorities(Collection<ValueForCdsAndTranscript<T>> wrappedValues) {
        
        Map<String, T> bestSoFarForGene = CreateMap.of();
        Map<String, Number> bestPriorityForGene = CreateMap.of();

        for (ValueForCdsAndTranscript<T> each : wrappedValues) {

            Feature transcript = each.getTranscript();

            Number priority = getPriority(transcript);
            if (priority == null) {
                // Illegal or missing priority
                continue;
            }

            String gene = getGeneId(transcript);

            if (bestPriorityForGene.containsKey(gene)) {
                // Compares as long, so fractional Number priorities are truncated: 1.5 and 1 rank
                // equal.
                if (bestPriorityForGene.get(gene).longValue() < priority.longValue()) {

                    // No change
                    continue;
                }
            }

            bestSoFarForGene.put(gene, each.getValue());
            bestPriorityForGene.put(gene, priority);
        }
        return bestSoFarForGene.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns a Number annotation as is, and parses a String with Long.parseLong. It returns null
     * when the annotation is absent, when the text is not a whole decimal number such as "1.5", or
     * when the value has any other type.
     */
    public static Number getPriority(Feature transcript) {
        Object priorityValue = transcript.getFirstAnnotation(PRIORITY_ANNOTATION);
        if (priorityValue == null) {

            return null;

        }
        if (priorityValue instanceof Number) {

            return (Number) priorityValue;

        }
        if (priorityValue instanceof String) {

            String s = (String) priorityValue;
            long parsed;

            try {

                parsed = Long.parseLong(s);

            } catch (NumberFormatException e) {

                return null;

            }

            return parsed;

        }
        return null;
    }

    /**
     * Find CDS changes in the highest priority transcript(s)
     */
    private static List<DnaChange> selectWithHighestPrioritiesIntersectingOnExonOrFlankingGeneOrIntron(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues,
            boolean isAnyGeneFlanking) {
        // The stages are ordered: an exon hit wins even when the variant would also count as
        // flanking.
        List<DnaChange> byExon = selectWithHighestPrioritiesIntersectingOnExon(start, end, wrappedValues);
        if (!byExon.isEmpty()) {
            return byExon;
        }
        // The flanking stage returns null only when some transcript region intersects the span.
        // When it applies, its list is returned even if empty, so the intron stage is then not
        // reached.
        if (isAnyGeneFlanking) {

            List<DnaChange> byFlanking = selectWithHighestPrioritiesFlankingGene(start, end, wrappedValues);
            if (byFlanking != null) {
                return byFlanking;
            }
        }

        // Intron stage, reached when no exon matched and flanking was off or did not apply.
        List<DnaChange> byIntron = selectWithHighestPrioritiesIntersectingOnIntron(start, end, wrappedValues);
        if (byIntron != null) {
            return byIntron;
        }

        return null;
    }
    
    /**
     * Select values for highest priority transcripts whose exons intersect
     * the variant - max one transcript per gene.
     */
    private static List<DnaChange> selectWithHighestPrioritiesIntersectingOnExon(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues) {
        return selectWithHighestPrioritiesIntersecting(RegionType.EXON, start, end, wrappedValues);
    }

    private static List<DnaChange> selectWithHighestPrioritiesIntersectingOnIntron(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues) {
        return selectWithHighestPrioritiesIntersecting(RegionType.INTRON, start, end, wrappedValues);
    }

    /**
     * Same per-gene selection as selectWithHighestPriorities, but a transcript is a candidate only
     * if its gene key is non-null and the chosen region exists and intersects the variant.
     */
    private static List<DnaChange> selectWithHighestPrioritiesIntersecting(RegionType regionType,
            int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues) {
        Map<String, DnaChange> bestSoFarForGene = CreateMap.of();
        Map<String, Number> bestPriorityForGene = CreateMap.of();

        for (ValueForCdsAndTranscript<DnaChange> each : wrappedValues) {

            Feature transcript = each.getTranscript();

            Number priority = getPriority(transcript);
            if (priority == null) {
                // Illegal or missing priority
                continue;
            }

            String gene = getGeneId(transcript);
            if (gene == null) {
                continue;
            }
            // The stored priority belongs only to a candidate that passed the region test, so a
            // non-intersecting transcript with a smaller number never blocks an intersecting one.
            if (bestPriorityForGene.containsKey(gene)) {
                if (bestPriorityForGene.get(gene).longValue() < priority.longValue()) {

                    // No change
                    continue;
                }
            }
            Region region = regionType.getRegionFromTranscript(transcript);
            if (region != null) {
                DnaChange value = each.getValue();
                int shiftedStartOfVariant = value.getShiftedStartOfVariant();

                // When the value carries a shifted start (anything but -1), the span is moved by
                // the same offset and keeps its length: start 100, end 102 and shifted start 105
                // test 105 to 107.
                if (shiftedStartOfVariant != -1) {
                    int shiftedEnd = end + (shiftedStartOfVariant - start);
                    if (!region.isIntersecting(shiftedStartOfVariant, shiftedEnd)) {
                        continue;
                    }
                } else if (!region.isIntersecting(start, end)) {
                    continue;
                }
            } else {
                continue;
            }

            bestSoFarForGene.put(gene, each.getValue());
            bestPriorityForGene.put(gene, priority);
        }

        return bestSoFarForGene.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns the first non-null of Parent, gene and gene_name, or null when none is set.
     */
    private static String getGeneId(Feature feature) {
        String result = (String) feature.getFirstAnnotation(TAG_PARENT);
        if (result != null) {

            return result;

        }
        result = (String) feature.getFirstAnnotation("gene");
        if (result != null) {

            return result;

        }
        result = (String) feature.getFirstAnnotation("gene_name");
        if (result != null) {

            return result;

        }
        return result;
    }

    /**
     * Returns null when the span is not gene flanking. Otherwise it returns the per-gene selection
     * over all transcripts, with no region filter.
     */
    private static List<DnaChange> selectWithHighestPrioritiesFlankingGene(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues) {
        if (!isGeneFlanking(start, end, wrappedValues)) {

            return null;

        }
        List<DnaChange> withHighestPriority = selectWithHighestPriorities(wrappedValues);

        return withHighestPriority;
    }

    /**
     * True only when no transcript region intersects the span, which includes an empty collection.
     */
    private static boolean isGeneFlanking(int start,
            int end,
            Collection<ValueForCdsAndTranscript<DnaChange>> wrappedValues) {
        for (ValueForCdsAndTranscript<DnaChange> each : wrappedValues) {
            Feature transcript = each.getTranscript();
            Region region = transcript.getRegion();
            if (PolymorphismTools.isIntersecting(start, end, region)) {

                return false;

            }
        }
        return true;
    }
}
