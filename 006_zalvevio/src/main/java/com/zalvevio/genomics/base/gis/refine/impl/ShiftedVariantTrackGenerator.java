/*
 * Builds a copy of a variant track in which each variant carrying 3'-rule alternative start
 * positions is expanded into one variant per position, and reference variants lying exactly on
 * such an allele's interval are expanded to the same positions. createShiftedVariantTrack goes
 * through the genome one chromosome at a time. For each tracklet it first raises the next free
 * shift id above ids already present, then makes two passes: one maps each non-reference allele
 * interval to its shifted intervals, and one emits the copies. Every shifted copy is tagged with a
 * shift id, and the instance records, per id, the start positions already emitted so that
 * duplicates are dropped. The id counter and the position map persist across chromosomes and
 * across calls on the same instance.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class ShiftedVariantTrackGenerator {

    /**
     * Appended to the input track name to form the output track name.
     */
    public static final String TAG = "shifted";

    /**
     * Annotation key under which each shifted copy stores its shift id; all copies made from one
     * source variant share that id.
     */
    private static final String SHIFT_INDEX = "shift-original-id";
    /**
     * Next shift id to issue; readOriginalIds raises it above any id found in the input so that
     * new ids do not collide with ids already present.
     */
    private int nextOriginalId = 0;
    /**
     * For each shift id, the start positions already emitted under it; the add methods change
     * these sets in place through getOrIssueShiftIndexAndPositions.
     */
    private final Map<Integer, Set<Integer>> originalIdToShiftedPositions = new HashMap<>();

    /**
     * The output is named by tagging the input name with TAG and uses the same genome as the
     * input; each chromosome's tracklet is shifted and added in genome order.
     */
    public VariantTrack createShiftedVariantTrack(VariantTrack annotatedVariantTrack, SymbolTrack symbolTrack) {
        String name = annotatedVariantTrack.getName();
        Genome genome = annotatedVariantTrack.getGenome();
        String shiftedTrackName = AlgoOutputNamingTools.createExtraTaggedName(name, TAG);
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        VariantTrackBuilder trackBuilder = trackFactory.createVariantTrackBuilder(shiftedTrackName, genome);
        for (Chromosome chr : genome) {
            VariantTracklet tracklet = annotatedVariantTrack.getTracklet(chr);
            // Must run before the tracklet is shifted, so that ids issued for this chromosome
            // start above those already present on it.
            readOriginalIds(tracklet);
            VariantTracklet shiftedTracklet = createShiftedVariantTracklet(tracklet, symbolTrack, trackFactory);
            trackBuilder.add(shiftedTracklet);
        }
        VariantTrack shiftedTrack = trackBuilder.finish();
        return shiftedTrack;
    }

    /**
     * Raises nextOriginalId to one more than the largest shift id seen, never lowering it; e.g.
     * ids 0 and 4 in the tracklet leave it at 5 or higher. The annotation is cast to Integer, so a
     * value of another type fails here.
     */
    private void readOriginalIds(VariantTracklet tracklet) {
        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();
            Variant variant = trackItem.get();
            Integer shiftIndex = (Integer) variant.getFirstAnnotation(SHIFT_INDEX);
            if (shiftIndex != null) {
                nextOriginalId = Math.max(nextOriginalId, shiftIndex + 1);
            }
        }
    }

    /**
     * The interval map covers the whole tracklet before any variant is emitted, so a reference
     * variant is matched against alleles regardless of cursor order.
     */
    private VariantTracklet createShiftedVariantTracklet(VariantTracklet tracklet, SymbolTrack symbolTrack, TrackFactory trackFactory) {
        Map<SimpleInterval, Set<SimpleInterval>> oldToNewPositions = getAllelePositionsIncludeShifted(tracklet);

        Chromosome chr = tracklet.getChromosome();
        VariantTrackletBuilder trackletBuilder = trackFactory.createVariantTrackletBuilder(chr);
        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();
            Variant variant = trackItem.get();

            SequenceAlteration alt = variant.getSequenceAlteration();
            Object[] threePrimeShifted = variant.getAnnotation("Start by 3' rule");
            // A reference alteration is expanded only if some non-reference allele has exactly the
            // same start and end; otherwise it is copied unchanged.
            if (alt instanceof ReferenceSequenceAlteration) {
                int start = alt.getStart();
                int end = alt.getEnd();
                SimpleInterval interval = new SimpleInterval(start, end);
                Set<SimpleInterval> allelePositions = oldToNewPositions.get(interval);
                if (allelePositions != null) {
                    addShiftedReferenceVariants(variant, allelePositions, symbolTrack, chr, trackletBuilder);
                } else {
                    addCopyOf(variant, trackletBuilder);
                }
            } else if (threePrimeShifted != null && threePrimeShifted.length != 0) {
                // A non-reference variant with at least one 3'-rule start gets one copy per start;
                // one without the annotation, or with an empty one, is copied as it is.
                addShiftedAlleleVariant(variant, threePrimeShifted, trackletBuilder);
            } else {
                addCopyOf(variant, trackletBuilder);
            }
        }

        VariantTracklet shiftedTracklet = trackletBuilder.finish();
        return shiftedTracklet;
    }

    /**
     * Keeps the variant at its original position, without adding a shift id.
     */
    private static void addCopyOf(Variant variant, VariantTrackletBuilder trackletBuilder) {
        Variant copy = variant.createObject();
        trackletBuilder.add(copy);
    }

    /**
     * Emits one reference variant per shifted interval of the matching allele. An insertion needs
     * only the new start, while an SNV or MNV takes its reference bases from the symbol track over
     * the shifted interval, so the new alteration matches the reference at its new place. For
     * example, an allele at 10–13 with 3' starts 10, 11 and 12 gives intervals 10–13, 11–14 and
     * 12–15, and a reference MNV at 10–13 becomes three MNVs of three bases each.
     */
    private void addShiftedReferenceVariants(Variant variant, Set<SimpleInterval> allelePositions, SymbolTrack symbolTrack, Chromosome chr, VariantTrackletBuilder trackletBuilder) {
        Pair<Integer, Set<Integer>> shiftIndexAndPositions = getOrIssueShiftIndexAndPositions(variant);
        int shiftIndex = shiftIndexAndPositions.left();
        Set<Integer> positions = shiftIndexAndPositions.right();

        for (SimpleInterval shiftedInterval : allelePositions) {
            SequenceAlteration alt = variant.getSequenceAlteration();
            int start = shiftedInterval.getFirstPos().getMin();
            if (positions.contains(start)) {
                // The shifted variant (including the reference variants) can produce two identical variants that are both shiftable to the same location.
                // Discard the generated duplicates.
                continue;
            }

            int end = shiftedInterval.getLastPos().getMax();
            SequenceAlteration newAlt;
            if (alt instanceof ReferenceInsertion) {
                newAlt = new ReferenceInsertion(start);
            } else {
                SymbolTracklet symbolTracklet = symbolTrack.getTracklet(chr);
                BulkByteIterator bbIterator = symbolTracklet.asSymbolSource().getResidueIterator(start, end);
                // The buffer holds end - start bases read from start onward; an SNV keeps only the
                // first of them.
                byte[] referenceSymbols = new byte[end - start];
                bbIterator.fill(referenceSymbols);
                if (alt instanceof ReferenceSnv) {
                    newAlt = new ReferenceSnv(start, referenceSymbols[0]);
                } else {
                    newAlt = new ReferenceMnv(start, referenceSymbols);
                }
            }
            Variant shiftedVariant = createCopyWithAlteration(variant, newAlt);
            shiftedVariant.addAnnotation(SHIFT_INDEX, shiftIndex);
            // The start is recorded only after the variant is built, so a later interval with the
            // same start under this id is skipped by the check above.
            positions.add(start);
            trackletBuilder.add(shiftedVariant);
        }
    }

    /**
     * Emits one copy of the variant per 3'-rule start position, each tagged with the variant's
     * shift id. Replacement symbols come from the "Symbols by 3' rule" annotation when it has an
     * entry for that start; otherwise the alteration keeps its own symbols.
     */
    private void addShiftedAlleleVariant(Variant variant, Object[] threePrimeShifted, VariantTrackletBuilder trackletBuilder) {
        Pair<Integer, Set<Integer>> shiftIndexAndPositions = getOrIssueShiftIndexAndPositions(variant);
        int shiftIndex = shiftIndexAndPositions.left();
        Set<Integer> positions = shiftIndexAndPositions.right();

        Map<Integer, String> shiftedStartPositionToNewSymbols = new HashMap<>();
        Object[] threePrimeShiftedAndNewSymbols = variant.getAnnotation("Symbols by 3' rule");
        if (threePrimeShiftedAndNewSymbols != null) {
            // Each entry has the form position, ": ", symbols; e.g. "105: AT" maps 105 to "AT".
            // The text before the separator must parse as an integer or Integer.parseInt throws,
            // and an entry without the separator yields an empty symbol string.
            for (Object each : threePrimeShiftedAndNewSymbols) {
                String shiftedAndNewSymbol = (String) each;
                String sep = ": ";
                String beforeSep = StringUtils.substringBefore(shiftedAndNewSymbol, sep);
                int position = Integer.parseInt(beforeSep);
                String symbols = StringUtils.substringAfter(shiftedAndNewSymbol, sep);
                shiftedStartPositionToNewSymbols.put(position, symbols);
            }
        }        
        
        for (Object each : threePrimeShifted) {
            // Each start is unboxed as an int, so the annotation must hold Integer values.
            int shiftedStartPosition = (int) each;
            if (positions.contains(shiftedStartPosition)) {
                // This is a shifted variant that resulted in an already emitted variant.
                // (Shifted variants can have different alternatives that are shifted to the same place).
                continue;
            }
            positions.add(shiftedStartPosition);
            // Null when the symbols annotation has no entry for this start, which leaves the
            // original symbols in place.
            String newSymbols = shiftedStartPositionToNewSymbols.get(shiftedStartPosition);
            Variant copy = createCopyAt(variant, shiftedStartPosition, newSymbols);
            copy.addAnnotation(SHIFT_INDEX, shiftIndex);
            trackletBuilder.add(copy);
        }
    }

    /**
     * Reuses the shift id the variant already carries, or else issues the next one and advances
     * the counter. The returned set is the live entry in originalIdToShiftedPositions, created
     * empty on first use, so positions the callers add are remembered for later variants with the
     * same id.
     */
    private Pair<Integer, Set<Integer>> getOrIssueShiftIndexAndPositions(Variant variant) {
        Integer curShiftIndex = (Integer) variant.getFirstAnnotation(SHIFT_INDEX);
        int shiftIndex;
        if (curShiftIndex != null) {
            shiftIndex = curShiftIndex;
        } else {
            shiftIndex = nextOriginalId;
            nextOriginalId++;
        }
        
        Set<Integer> positions = originalIdToShiftedPositions.get(shiftIndex);
        if (positions == null) {
            positions = new HashSet<>();
            originalIdToShiftedPositions.put(shiftIndex, positions);
        }
        return Pair.of(shiftIndex, positions);
    }

    /**
     * Maps each non-reference allele's start–end interval to the intervals it may occupy: one per
     * 3'-rule start with the allele's length kept, or only the interval itself when there are
     * none. Alleles that share an interval pool their results in one set. For example, start 100
     * and end 102 with starts 101 and 103 yield 101–103 and 103–105.
     */
    private static Map<SimpleInterval, Set<SimpleInterval>> getAllelePositionsIncludeShifted(VariantTracklet tracklet) {
        Map<SimpleInterval, Set<SimpleInterval>> result = new HashMap<>();
        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();
            Variant variant = trackItem.get();
            SequenceAlteration alt = variant.getSequenceAlteration();
            if (alt instanceof ReferenceSequenceAlteration) {
                continue;
            }
            int start = alt.getStart();
            int end = alt.getEnd();
            SimpleInterval interval = new SimpleInterval(start, end);
            Set<SimpleInterval> shiftedIntervals = result.get(interval);
            if (shiftedIntervals == null) {
                shiftedIntervals = new HashSet<>();
                result.put(interval, shiftedIntervals);
            }
            Object[] threePrimeShifted = variant.getAnnotation("Start by 3' rule");
            if (threePrimeShifted != null && threePrimeShifted.length != 0) {
                for (Object each : threePrimeShifted) {
                    int shiftedStart = (int) each;
                    int shiftedEnd = shiftedStart + (end - start);
                    SimpleInterval shiftedInterval = new SimpleInterval(shiftedStart, shiftedEnd);
                    shiftedIntervals.add(shiftedInterval);
                }
            } else {
                // An unshifted allele maps to its own interval, so a reference variant on it is
                // re-emitted once in place, now tagged with a shift id.
                shiftedIntervals.add(interval);
            }
        }
        return result;
    }

    /**
     * Shifts the alteration first and then copies everything else from the variant around it.
     */
    private static Variant createCopyAt(Variant variant, int shiftedStartPosition, String newSymbols) {
        SequenceAlteration alt = variant.getSequenceAlteration();
        SequenceAlteration newAlt = shiftAlteration(alt, shiftedStartPosition, newSymbols);
        return createCopyWithAlteration(variant, newAlt);
    }

    /**
     * Builds a new MappingVariant with the given alteration. It carries the createObject result of
     * the linkage group (or null), the zygosity and db xrefs, and, when the source is a
     * MappingVariant, its counts, coverage, probability, strand counts and average quality. Every
     * annotation value is copied too, including any existing shift id and the 3'-rule annotations.
     */
    private static Variant createCopyWithAlteration(Variant variant, SequenceAlteration newAlt) {
        LinkageGroup linkageGroup = variant.getLinkageGroup();
        LinkageGroup newLinkageGroup = linkageGroup == null ? null : linkageGroup.createObject();
        MappingVariant copy = new MappingVariant(newAlt, newLinkageGroup);
        copy.setZygosity(variant.getZygosity());
        Set<String> dbXrefs = variant.getDbXrefs();
        for (String dbXref : dbXrefs) {
            copy.addDbXref(dbXref);
        }
        if (variant instanceof MappingVariant) {
            MappingVariant mv = (MappingVariant) variant;
            copy.setCount(mv.getCount());
            copy.setCoverage(mv.getCoverage());
            copy.setProbability(mv.getProbability());

            copy.setForwardCount(mv.getForwardCount());
            copy.setReverseCount(mv.getReverseCount());
            copy.setAverageQuality(mv.getAverageQuality());
        }
        Set<Object> annotationKeys = variant.getAnnotationKeys();
        for (Object annotationKey : annotationKeys) {
            Object[] values = variant.getAnnotation(annotationKey);
            for (Object value : values) {
                copy.addAnnotation(annotationKey, value);
            }
        }
        return copy;
    }
    
    /**
     * Moves an insertion or deletion to the new start. Given symbols, converted with the DNA
     * alphabet, replace the inserted bases of an insertion or the reference bases of a deletion. A
     * deletion keeps its length and an insertion keeps its reference symbols. Any other alteration
     * type throws.
     */
    private static SequenceAlteration shiftAlteration(SequenceAlteration alt, int shiftedStartPosition, String newSymbols) {
        if (alt instanceof Insertion) {
            byte[] insertedSymbols;
            if (newSymbols != null) {
                insertedSymbols = AlphabetTools.convertToBytes(newSymbols, AlphabetTools.getDnaAlphabet());
            } else {
                insertedSymbols = ((Insertion) alt).getInsertedSymbols();
            }
            byte[] referenceSymbols = alt.getReferenceSymbols();
            return new Insertion(shiftedStartPosition, insertedSymbols, referenceSymbols);
        } else if (alt instanceof Deletion) {
            int deletionLength = ((Deletion) alt).getDeletionLength();
            byte[] referenceSymbols;
            if (newSymbols != null) {
                referenceSymbols = AlphabetTools.convertToBytes(newSymbols, AlphabetTools.getDnaAlphabet());
            } else {
                referenceSymbols = alt.getReferenceSymbols();
            }
            return new Deletion(shiftedStartPosition, deletionLength, referenceSymbols);
        } else {
            throw new UnsupportedOperationException("Only expected shifting by 3' rule for insertions (duplications) and deletions, got " + alt);
        }
    }

}
