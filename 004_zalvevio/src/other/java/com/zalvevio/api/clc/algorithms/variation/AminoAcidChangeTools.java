package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.FeatureTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.IteratorTrackItemWrapped;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Annotate variant with amino acid changes
 */
public class AminoAcidChangeTools {

    public static final String INTERSECTING_VARIANTS = "Other variants within codon";
    public static final String DNA_CHANGE = "Coding region change";
    public static final String AMINO_ACID_CHANGE = "Amino acid change";
    public static final String AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT = "Amino acid change in longest transcript";
    public static final String DNA_CHANGE_IN_LONGEST_TRANSCRIPT = "Coding region change in longest transcript";
    public static final String NON_SYNONYMOUS = "Non-synonymous";
    public static final String THREE_PRIME_SHIFTED_START = "Start by 3' rule";
    public static final String THREE_PRIME_SHIFTED_SYMBOLS = "Symbols by 3' rule";
    public static final String THREE_PRIME_SHIFTED_SYMBOLS_POS_VS_SYMBOLS_SEP = ": ";

    public static final int WINDOW_FLANK_SIZE = 2;

    /**
     * Creates a {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator} that returns
     * variants that match with intersecting coding sequences and possibly intersecting mRNAs.
     * The window flank size is by default <i>{@value #WINDOW_FLANK_SIZE}</i> bases on each side of the variant.
     *
     * @param variantTracklet variants to annotate with amino acid changes
     * @param cdsTracklet     cdss used to annotate variants
     * @param mRnaTracklet    mRNAs to consider for transcript specific cds
     * @return an iterator over variants in the variant tracklet that are overlapped by intersecting cdss
     * see {@link #createAminoAcidChangeTrackOverlapIterator(com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet, com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet, com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet, int)}
     * for details about overlap.
     */
    public static TrackOverlapIterator<Variant> createAminoAcidChangeTrackOverlapIterator(VariantTracklet variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet) {
        return createAminoAcidChangeTrackOverlapIterator(variantTracklet, cdsTracklet, mRnaTracklet, WINDOW_FLANK_SIZE);
    }

    /**
     * Creates a {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator} that returns
     * variants that match with intersecting coding sequences and possibly intersecting mRNAs within a window.
     * If no mRNAs are provided the result is simply the intersection between variants and cdss.
     * If mRNAs are provided the cdss overlapping the mRNAs that intersect a variant are returned as well.
     *
     * @param variantTracklet variants to annotate with amino acid changes
     * @param cdsTracklet     cdss used to annotate variants
     * @param mRnaTracklet    mRNAs to consider for transcript specific cds
     * @param windowFlankSize the size of the window flanking each variant
     * @return an iterator over variants in the variant tracklet that are overlapped by intersecting cdss
     */
    public static TrackOverlapIterator<Variant> createAminoAcidChangeTrackOverlapIterator(VariantTracklet variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet, int windowFlankSize) {
        // Without mRNAs the cursor list is cds first and variants second, which is the index order
        // TrackParameters expects; the mRNA index is then absent.
        if (mRnaTracklet == null) {
            List<TrackCursor<?>> cursors = new ArrayList<TrackCursor<?>>();
            cursors.add(cdsTracklet.getCursor());
            cursors.add(variantTracklet.getCursor());
            return new TrackOverlapIterator<Variant>(windowFlankSize, variantTracklet.getCursor(), cursors);
        } else {
            return new AacVariantOverlapIterator(windowFlankSize, variantTracklet, cdsTracklet, mRnaTracklet);
        }
    }

    /**
     * Handles building and annotation of variant trackelets
     *
     * @param <E> a specific implementation type of variant
     * @param <ET> the corresponding variant tracklet type that should be built
     */
    public static interface TrackletAnnotator<E, ET> {

        /**
         * Should be called first in order to create internal objects
         * @param chromosome  building tracks for this chromosome
         */
        void createTrackletBuilder(Chromosome chromosome);

        /**
         * Called to retrieve a variant implementation type to annotate and add to tracklet using addVariantHolderToTracklet
         */
        E createVariantHolder(Variant variant);

        /**
         * Called to annotate a variant implementation
         *
         * @param cdsChanges all cds changes overlapping the variant (box)
         * @param aminoAcidChanges amino acid changes that are overlapping the variant (box)
         * @param changeInLongest the coding region change in the longest transcript or null
         * @param longestAminoAcidChange the amino acid change in the longest transcript or null
         * @param intersecting true if other variants in the neighbourhood (box three) of the variant or not
         * @param nonSynonymous true if no intersecting transcript has an amino acid change, false if one has,
         * null if no cds overlaps the variant
         */
        void annotateVariantHolder(E holder, List<ValueForCdsAndTranscript<DnaChange>> cdsChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> aminoAcidChanges, DnaChange changeInLongest, AminoAcidVariant longestAminoAcidChange, boolean intersecting, Boolean nonSynonymous);

        /**
         * Called to add the variant implementation to the tracklet
         * @param holder the annotated variant implementation
         */
        void addVariantHolderToTracklet(E holder);

        /**
         * Called to finish the tracklet with annotated variants
         * @return the finished tracklet
         */
        ET finishTracklet();
    }

    /**
     * Every tracklet built through this base passes its variants through
     * FilterHomozygousReferenceVariants before they are stored.
     */
    private static abstract class VariantTrackletAnnotatorBase implements TrackletAnnotator<Variant, VariantTracklet> {

        private VariantTrackletBuilder trackletBuilder;

        /** @inheritDoc */
        @Override
        public void createTrackletBuilder(Chromosome chromosome) {
            // Create internal object used to build target tracklet
            trackletBuilder = new FilterHomozygousReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome));
        }

        /** @inheritDoc */
        @Override
        public VariantTracklet finishTracklet() {
            return trackletBuilder.finish();
        }

        /** @inheritDoc */
        @Override
        public void addVariantHolderToTracklet(Variant holder) {
            trackletBuilder.add(holder);
        }

        /** @inheritDoc */
        @Override
        public Variant createVariantHolder(Variant variant) {
            // Returns a new object, which annotateVariantsWithAminoAcidChanges relies on to leave
            // the input variants unchanged.
            return variant.createObject();
        }

        protected static void annotateIntersectingVariants(Variant variant, boolean intersecting) {
            // Annotate whether other variants are intersecting or not
            variant.addAnnotation(INTERSECTING_VARIANTS, (intersecting ? "Yes" : "No"));
        }

        protected static void annotateNonSynonymous(Variant variant, Boolean nonSynonymous) {
            // Annotate all-transcripts non-synonymous status
            String value;
            if (nonSynonymous == null) {
                value = "-";
            } else {
                // The flag is true when no intersecting transcript has an amino acid change, so
                // true is shown as "No" in the Non-synonymous column and false as "Yes"; null
                // means no cds overlapped the variant and is shown as "-".
                value = nonSynonymous ? "No" : "Yes";
            }
            variant.addAnnotation(NON_SYNONYMOUS, value);
        }

        protected static void annotateShifted(Variant resultVariant, Collection<DnaChange> changes) {
            // If a change has been shifted according to the 3' rule we note each shifted start
            // along with the symbols in case they differ from those of the variant.
            Set<Integer> shiftedStarts = new HashSet<Integer>();
            Map<Integer, String> newSymbolsByStart = new HashMap<Integer, String>();
            for (DnaChange dnaChange : changes) {

                // Save the shifted start of given DNA change
                int shiftedStart = dnaChange.getShiftedStartOfVariant();
                // A shifted start of -1 marks a change that was not moved by the 3' rule; such
                // changes add no annotation.
                if (shiftedStart != -1) {
                    shiftedStarts.add(shiftedStart);

                    // Possibly save new symbols depending on whether they are different from what we already know exist
                    String newSymbols = getNewSymbolsIfDifferent(resultVariant, dnaChange);
                    if (newSymbols != null) newSymbolsByStart.put(shiftedStart, newSymbols);
                }
            }
            if(shiftedStarts.size() > 0) {
                for (int start : shiftedStarts) {
                    resultVariant.addAnnotation(THREE_PRIME_SHIFTED_START, start);
                    String symbols = newSymbolsByStart.get(start);
                    // The value takes the form "start: symbols", for example "97: AT", so several
                    // shifted starts can be told apart.
                    if(symbols != null) resultVariant.addAnnotation(THREE_PRIME_SHIFTED_SYMBOLS, start + THREE_PRIME_SHIFTED_SYMBOLS_POS_VS_SYMBOLS_SEP + symbols);
                }
            }
        }

        private static String getNewSymbolsIfDifferent(Variant resultVariant, DnaChange dnaChange) {
            // Determine deltaStart, since we can't assume that change.getShiftedStartOfVariant == result variant start
            SequenceAlteration originalSequenceAlteration = resultVariant.getSequenceAlteration();
            // The sign of this difference stands in for the strand: a negative shift, e.g. variant
            // start 100 shifted to 97 giving -3, makes the change's symbols get reversed before
            // they are compared with those of the variant.
            int shiftOfStart = dnaChange.getShiftedStartOfVariant() - originalSequenceAlteration.getStart();

            // Check if resulting symbols are different from those of new sequence alteration or not if not return null
            byte[] originalSymbols;
            byte[] currentSymbols;
            // An unshifted start leaves the symbols as they are, so there is nothing new to
            // report.
            if (0 == shiftOfStart) {
                return null;
            } else {
                boolean negativeStrand = shiftOfStart < 0;
                if (originalSequenceAlteration instanceof Insertion) {
                    originalSymbols = PolymorphismTools.reverseIfMinus(dnaChange.getNewSymbols(), negativeStrand);
                    currentSymbols = ((Insertion) originalSequenceAlteration).getInsertedSymbols();
                } else if (originalSequenceAlteration instanceof Deletion) {
                    originalSymbols = PolymorphismTools.reverseIfMinus(dnaChange.getOldSymbols(), negativeStrand);
                    currentSymbols = ((Deletion) originalSequenceAlteration).getReferenceSymbols();
                } else {
                    // Only insertions and deletions are expected to carry a shifted start; any
                    // other alteration with a nonzero shift fails here.
                    throw new UnsupportedOperationException("Did not expect shifting for " + originalSequenceAlteration);
                }
            }
            // The arrays are compared by content, so symbols equal to the variant's own give no
            // extra annotation.
            if(ArrayUtils.isEquals(originalSymbols, currentSymbols)){
                return null;
            } else {
                return AlphabetTools.convertToString(originalSymbols, AlphabetTools.getDnaAlphabet());
            }
        }
    }

    /**
     * Implementation of the TrackletAnnotator strategy that handles the more traditional approach to
     * annotation of variants, just using {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants} of
     * the {@link VariantTrackletAnnotatorBase#createTrackletBuilder(com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome)}
     * method and simply copying over the change lists to the annotation of the variants
     */
    public static class VariantTrackletAnnotator extends VariantTrackletAnnotatorBase {

        /** @inheritDoc */
        @Override
        public void annotateVariantHolder(Variant holder, List<ValueForCdsAndTranscript<DnaChange>> cdsChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> aminoAcidChanges, DnaChange changeInLongest, AminoAcidVariant longestAminoAcidChange, boolean intersecting, Boolean nonSynonymous) {

            // Retrieve values from cds changes and aac changes
            List<DnaChange> dnaChanges = ValueForCdsAndTranscript.getValues(cdsChanges);
            List<AminoAcidVariant> aminoAcidVariants = ValueForCdsAndTranscript.getValues(aminoAcidChanges);

            // Annotate dnaChanges for all CDSs and transcripts
            holder.addAnnotation(DNA_CHANGE, DnaChange.toUserString(dnaChanges));

            // Annotate amino acid changes
            holder.addAnnotation(AMINO_ACID_CHANGE, AminoAcidVariantTools.toUserString(aminoAcidVariants));

            // Annotate dna and amino acid changes in longest transcript
            holder.addAnnotation(AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT, longestAminoAcidChange == null ? null : AminoAcidVariantTools.toUserString(CreateList.of(longestAminoAcidChange)));
            holder.addAnnotation(DNA_CHANGE_IN_LONGEST_TRANSCRIPT, changeInLongest == null ? null : DnaChange.toUserString(CreateList.of(changeInLongest)));

            annotateIntersectingVariants(holder, intersecting);
            annotateNonSynonymous(holder, nonSynonymous);
            // 3' shift annotations are derived from all coding region changes, one per shifted
            // start.
            annotateShifted(holder, dnaChanges);
        }
    }

    /**
     * Implementation of the TrackletAnnotator strategy that simply determines the most important change
     * in each gene, determined by {@link PrioritizedTranscriptTools#selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGene}
     * A similar prioritization is done for the amino acid changes
     */
    public static class PrioritizedTranscriptVariantTrackletAnnotator extends VariantTrackletAnnotatorBase {

        private final GeneFlankingSettings geneFlankingSettings;

        /**
         * Create an annotator used when transcript priority is desired instead of using the longest transcript overlapping
         * each cds.
         *
         * @param geneFlankingSettings defines how upstream and downstream flanking bases should be included when
         * finding overlapping variants, see {@link GeneFlankingSettings}.
         */
        public PrioritizedTranscriptVariantTrackletAnnotator(GeneFlankingSettings geneFlankingSettings) {
            this.geneFlankingSettings = geneFlankingSettings;
        }

        /** @inheritDoc */
        @Override
        public void annotateVariantHolder(Variant holder, List<ValueForCdsAndTranscript<DnaChange>> cdsChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> aminoAcidChanges, DnaChange changeInLongest, AminoAcidVariant longestAminoAcidChange, boolean intersecting, Boolean nonSynonymous) {

            // Calculate position to use for variant (original position of variant)
            SequenceAlteration sequenceAlteration = holder.getSequenceAlteration();
            int alteredStart = sequenceAlteration.getStart();
            int alteredEnd = sequenceAlteration.getEnd();

            // Annotate dnaChanges for all CDSs and transcripts
            List<DnaChange> usedDnaChanges = PrioritizedTranscriptTools.selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGene(alteredStart, alteredEnd, cdsChanges, geneFlankingSettings);
            // Unlike VariantTrackletAnnotator, empty selections add no annotation here, and the
            // longest transcript values are ignored.
            if (usedDnaChanges.size() > 0) {
                holder.addAnnotation(DNA_CHANGE, DnaChange.toUserString(usedDnaChanges));
            }

            // Annotate amino acid changes
            List<AminoAcidVariant> usedAminoAcidChanges = PrioritizedTranscriptTools.selectWithHighestPriorityPerStrand(aminoAcidChanges);

            if (usedAminoAcidChanges.size() > 0) {
                holder.addAnnotation(AMINO_ACID_CHANGE, AminoAcidVariantTools.toUserString(usedAminoAcidChanges));
            }

            annotateIntersectingVariants(holder, intersecting);
            annotateNonSynonymous(holder, nonSynonymous);
            // 3' shift annotations come only from the prioritised coding region changes, not from
            // all of them.
            annotateShifted(holder, usedDnaChanges);
        }
    }

    /**
     * Builds a new variant tracklet with the amino acid change annotations of every variant, using
     * the longest transcript overlapping each cds; the input tracklet is not changed. Stops early
     * if the activity is cancelled.
     */
    public static VariantTracklet annotateVariantsWithAminoAcidChanges(
            VariantTracklet variantTracklet, SymbolSource ss,
            FeatureTracklet cdsTracklet, FeatureTracklet mRnaTracklet, Translator selectedTranslator,
            Activity activity
    ) throws InterruptedException {
        VariantTrackletAnnotator isocoreVariantTrackletAnnotator = new VariantTrackletAnnotator();

        // Create overlap iterator over variants and cdss
        Chromosome chromosome = variantTracklet.getChromosome();
        TrackOverlapIterator<Variant> toit = createAminoAcidChangeTrackOverlapIterator(variantTracklet, cdsTracklet, mRnaTracklet);

        // Iterate over variants and build new variant tracklet
        isocoreVariantTrackletAnnotator.createTrackletBuilder(chromosome);
        while (toit.hasNext()) {
            TrackOverlapElement<Variant> toe = toit.next();
            TrackItem<Variant> varpItem = toe.getItem();

            // Handle progress
            activity.checkStop();
            // Progress is the fraction of the chromosome passed, e.g. a start of 25000 on a
            // chromosome of 100000 gives 0.25.
            activity.setProgress((double) varpItem.getStart() / (double) chromosome.getLength());

            // Process variant
            Variant annotatedVariant = isocoreVariantTrackletAnnotator.createVariantHolder(varpItem.get());

            // Get overlapping items
            List<Iterator<TrackItem<?>>> overlappingItems = toe.getOverlappingItems();

            processVariant(varpItem, ss, new TrackParameters(overlappingItems), selectedTranslator, isocoreVariantTrackletAnnotator, annotatedVariant);
            // Holders must be fresh objects made by createVariantHolder; annotating the input
            // variant in place is treated as an error.
            if (annotatedVariant == varpItem.get()) {
                throw new AssertionError("The algo should create new variants. Never modify existing ones!");
            }

            // Only non-null holders are added to the new tracklet.
            if(annotatedVariant != null) {
                isocoreVariantTrackletAnnotator.addVariantHolderToTracklet(annotatedVariant);
            }
        }
        // Cursors are closed before the tracklet is finished, including when the loop ran over no
        // variants.
        toit.closeAllCursors();
        activity.setProgress(1.0);

        return isocoreVariantTrackletAnnotator.finishTracklet();
    }

    /**
     * True when the span start to end hits at least one of the given regions; an empty list gives
     * false.
     */
    private static boolean isIntersecting(List<Region> overlappedRegions, int start, int end) {
        // Check for intersections
        for (Region overlappedRegion : overlappedRegions) {
            if (overlappedRegion.isIntersecting(start, end)) return true;
        }
        return false;
    }

    /**
     * Holds the cds, variant and optional mRNA iterators for one variant; each iterator is
     * consumed by processVariant.
     */
    public static class TrackParameters {
        private Iterator<TrackItem<Feature>> cdsIterator;
        private Iterator<TrackItem<Variant>> variantIt;
        private Iterator<TrackItem<Feature>> mrnaIterator;

        public TrackParameters(List<Iterator<TrackItem<?>>> overlappingItems) {
            // Index 0 must hold cdss and index 1 variants; a third iterator, if present, holds
            // mRNAs.
            cdsIterator = (Iterator)overlappingItems.get(0);
            variantIt = (Iterator)overlappingItems.get(1);
            if(overlappingItems.size() > 2) {
                mrnaIterator = (Iterator)overlappingItems.get(2);
            }
        }

        public TrackParameters(Iterator<TrackItem<Feature>> cdsIterator, Iterator<TrackItem<Variant>> variantIt, Iterator<TrackItem<Feature>> mrnaIterator) {
            this.cdsIterator = cdsIterator;
            this.variantIt = variantIt;
            this.mrnaIterator = mrnaIterator;
        }
    }

    /**
     * Same as the full form but without flanking, so only variants that hit a transcript directly
     * get annotations.
     */
    public static<E, ET> Boolean processVariant(
            TrackItem<Variant> varpItem, SymbolSource ss, TrackParameters trackParameters,
            Translator selectedTranslator,
            AminoAcidChangeTools.TrackletAnnotator<E, ET> trackletAnnotator, E annotatedVariant) {
        return processVariant(varpItem, ss, trackParameters, selectedTranslator, trackletAnnotator, annotatedVariant, GeneFlankingSettings.NO_FLANKING);
    }

    /**
     * Process variant in general way to produce metadata about mutations at amino acid levels.
     *
     * @return true if no intersecting transcript has an amino acid change, false if one has, or null if
     * no cdss intersect the variant.
     */
    public static<E, ET> Boolean processVariant(
            TrackItem<Variant> varpItem, SymbolSource ss, TrackParameters trackParameters,
            Translator selectedTranslator,
            AminoAcidChangeTools.TrackletAnnotator<E, ET> trackletAnnotator, E annotatedVariant, GeneFlankingSettings flankingSettings) {

        final Iterator<TrackItem<Feature>> cdsIt = trackParameters.cdsIterator;
        final Iterator<TrackItem<Variant>> vIt = trackParameters.variantIt;
        // When several mRNAs map to the same transcript id, the last one read replaces the earlier
        // ones.
        final Map<String, Feature> mrnasById = new HashMap<String, Feature>();
        if(trackParameters.mrnaIterator != null) {
            Iterator<TrackItem<Feature>> mrnaIt = trackParameters.mrnaIterator;
            while(mrnaIt.hasNext()) {
                Feature mrna = mrnaIt.next().get();
                mrnasById.put(PolymorphismTools.TRANSCRIPT_ID_MAPPER.getMappingOf(mrna), mrna);
            }
        }

        // Convert to AminoAcidsChange and annotate
        Variant variant = varpItem.get();
        int start = varpItem.getStart();
        int end = varpItem.getEnd();

        // Convert iterator to list for easy testing of emptiness
        List<Feature> cdss = IteratorTools.getList(new IteratorTrackItemWrapped<Feature>(cdsIt));

        List<ValueForCdsAndTranscript<DnaChange>> cdsChanges = new ArrayList<ValueForCdsAndTranscript<DnaChange>>();
        List<ValueForCdsAndTranscript<AminoAcidVariant>> cdsAminoAcidChanges = new ArrayList<ValueForCdsAndTranscript<AminoAcidVariant>>();

        // Used in determining if other variants are intersecting (box three)
        List<Region> overlappedRegions = new ArrayList<Region>();

        // Iterate over cdss
        AminoAcidVariant aminoAcidChangeInLongestTranscript = null;
        DnaChange changeInLongestTranscript = null;
        int longestTranscriptSize = 0;
        for (Feature cds : cdss) {
            Region cdsRegion = cds.getRegion();

            // Use the translator annotated on the cds if none is selected
            Translator translator = selectedTranslator;

            // A translator passed in applies to every cds; otherwise each cds uses the translator
            // found in its own annotation.
            if (translator == null) {
                translator = TranslatorTools.getTranslatorFromAnnotation(cds);
            }

            Feature genericCds = cds;
            Feature mRna = mrnasById.get(PolymorphismTools.PARENT_TRANSCRIPT_ID_MAPPER.getMappingOf(genericCds));

            if (mRna != null) {
                Region mRnaRegion = mRna.getRegion();

                // Fall back to the cds if the mRNA does not contain it
                if (!RegionTools.isSubRegionOf(cdsRegion, mRnaRegion)) {
                    mRna = genericCds;
                }
            } else {
                mRna = genericCds;
            }

            Region mRnaRegion = mRna.getRegion();

            // Try skip mRnas that do not overlap after adding flanking region
            Region mRnaFlankRegion = getFlankedTranscriptRegion(mRnaRegion, flankingSettings);
            // With flanking, a transcript is kept when the variant hits it or its flanks; without
            // flanking, only a direct hit counts.
            if (mRnaFlankRegion != null) {
                if (!PolymorphismTools.isIntersecting(start, end, mRnaFlankRegion)) continue;
            } else {
                if (!PolymorphismTools.isIntersecting(start, end, mRnaRegion)) continue;
            }

            // Regard only intersecting features
            overlappedRegions.add(cdsRegion);

            byte[] modifyingSymbols = variant.getSequenceAlteration().getAlternativeSymbols();
            // A coding region change is recorded even when the variant only hits the flanking
            // region.
            DnaChange dnaChange = PolymorphismTools.getDnaChange(ss, start, end, cds, mRna, modifyingSymbols, mRnaFlankRegion);
            if (dnaChange != null) {
                cdsChanges.add(new ValueForCdsAndTranscript<DnaChange>(cds, mRna, dnaChange));
            }

            // Cancel aminoAcid change calculation if intersection is only within mrna flanking region
            if (mRnaFlankRegion != null) {
                // An amino acid change needs the variant to hit the transcript itself, so hits
                // only in the flanks stop here and never count toward the longest transcript.
                if (!PolymorphismTools.isIntersecting(start, end, mRnaRegion)) continue;
            }

            // In general we should use shifted start to calculate aac change related to 3' rule
            int shiftedStart = start;
            int shiftedEnd = end;
            byte[] symbols = modifyingSymbols;
            if (dnaChange != null) {
                int shiftedStartOfVariant = dnaChange.getShiftedStartOfVariant();
                if (-1 != shiftedStartOfVariant) {
                    shiftedStart = shiftedStartOfVariant;
                    int startOffset = shiftedStartOfVariant - start;
                    // The shifted variant keeps its length, e.g. start 100, end 101 shifted to 103
                    // gives an offset of 3 and an end of 104.
                    shiftedEnd = end + startOffset;
                    if (startOffset != 0) {
                        // After a real shift the change's new symbols replace the variant's own
                        // and are reversed on the minus strand.
                        boolean negativeStrand = Region.STRAND_MINUS == cdsRegion.getStrand();
                        symbols = PolymorphismTools.reverseIfMinus(dnaChange.getNewSymbols(), negativeStrand);
                    }
                }
            }

            // Add possibly shifted amino acid change into effect calculation
            AminoAcidVariant aminoAcidChange = PolymorphismTools.getAminoAcidChange(ss, shiftedStart, shiftedEnd, symbols, cds, mRna, translator);
            if (aminoAcidChange != null) {
                cdsAminoAcidChanges.add(new ValueForCdsAndTranscript<AminoAcidVariant>(cds, mRna, aminoAcidChange));
            }

            // Handle setting longest transcript change
            int transcriptSize = mRnaRegion.getSize();
            // Strictly greater, so among transcripts of equal size the first seen wins; its change
            // values may be null.
            if (transcriptSize > longestTranscriptSize) {
                longestTranscriptSize = transcriptSize;
                changeInLongestTranscript = dnaChange;
                aminoAcidChangeInLongestTranscript = aminoAcidChange;
            }
        }

        // Determine whether other variants of window size or less to this variants exist or not (box three)
        boolean intersecting = false;
        while (vIt.hasNext()) {
            TrackItem<Variant> otherVarItem = vIt.next();
            int otherStart = otherVarItem.getStart();
            int otherEnd = otherVarItem.getEnd();

            // Skip self
            if (otherStart == start && otherEnd == end) continue;

            // Check for intersections
            if (isIntersecting(overlappedRegions, otherStart, otherEnd)) {
                // Check whether the other variant lies within the window around this variant
                if (otherStart < end + WINDOW_FLANK_SIZE && otherEnd + WINDOW_FLANK_SIZE > start) {
                    intersecting = true;
                }
            }

            // If intersecting we should break in order to speed up
            if (intersecting) break;
        }

        // Determine whether non-synonymous status for all intersecting transcripts
        Boolean nonSynonymous = null;
        // Null is kept only when no cds overlaps the variant itself, even if cdss were reached
        // through mRNAs.
        if (isOverlapping(new Region(start, end), cdss)) {
            nonSynonymous = true;
            for (ValueForCdsAndTranscript<AminoAcidVariant> aac : cdsAminoAcidChanges) {
                // One transcript with an amino acid change makes the result false
                if (AminoAcidVariantTools.hasChange(aac.getValue())) nonSynonymous = false;
            }
        }

        // Delegate annotation to method
        trackletAnnotator.annotateVariantHolder(annotatedVariant, cdsChanges, cdsAminoAcidChanges, changeInLongestTranscript, aminoAcidChangeInLongestTranscript, intersecting, nonSynonymous);
        return nonSynonymous;
    }

    /**
     * Determines where a mRNA region ends considering given flanking regions
     *
     * @return the flanked region, or null if no flanking is set or the region is wrapped
     */
    private static Region getFlankedTranscriptRegion(Region region, GeneFlankingSettings FLANKING_BASES) {

        // if there is no flanking bases return null
        if(!FLANKING_BASES.isAnyGeneFlanking()) return null;

        // Skip region as long as it spans  origin for now
        if(PolymorphismTools.isWrapped(region)) {
            return null;
        }
        int first = region.getFirstPos().getMin();
        int last = region.getLastPos().getMax();

        // Determine downFlankingBases and upFlankingBases
        int downFlankingBases = FLANKING_BASES.getDownstreamFlankingBases();
        int upFlankingBases = FLANKING_BASES.getUpstreamFlankingBases();
        Region.Strand strand = region.getStrand();

        // Swap up- and downstream flanking on the minus strand
        if(Region.STRAND_MINUS == strand) {
            int temp = upFlankingBases;
            upFlankingBases = downFlankingBases;
            downFlankingBases = temp;
        }

        // Change begin and end according to strand
        first = Math.max(0, first - upFlankingBases);
        last = last + downFlankingBases;
        return new Region(first, last, strand);
    }

    /**
     * Determines whether region overlaps any of the regions in cdss listed or not
     */
    private static boolean isOverlapping(Region region, List<Feature> cdss) {
        int first = region.getFirstPos().getMin();
        int last = region.getLastPos().getMax();

        // Iterate over cdss and check for intersection with region
        for (Feature cds : cdss) {
            Region cdsRegion = cds.getRegion();
            if (cdsRegion.isIntersecting(first, last)) {
                return true;
            }
        }
        return false;
    }

    private static class AacVariantOverlapIterator extends TrackOverlapIterator<Variant> {

        /**
         * Filled once when the iterator is constructed and keyed by the mRNA feature itself, so
         * lookups depend on Feature equality.
         */
        private final Map<Feature, List<Feature>> mrnaToOverlappingCds = new HashMap<Feature, List<Feature>>();
        private final Tracklet<Feature> cdsTracklet;
        private final Tracklet<Feature> mRnaTracklet;

        private AacVariantOverlapElement currentOverlapElement = null;

        public AacVariantOverlapIterator(int windowLength, Tracklet<Variant> variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet) {
            // Cursor order fixes the index of each overlap list: 0 is variants, 1 is cdss and 2 is
            // mRNAs, as read by AacVariantOverlapElement.
            super(windowLength, variantTracklet.getCursor(), CreateList.of(variantTracklet.getCursor(), cdsTracklet.getCursor(), getMrnaTrackCursor(mRnaTracklet)));
            this.cdsTracklet = cdsTracklet;
            this.mRnaTracklet = mRnaTracklet;

            // Fill mRNA to cds map
            initMrnasToOverlappingCds();

            // Primes the one-element look-ahead; hasNext only reports whether an element is
            // waiting, so without this call the iterator would look empty.
            findNext();
        }

        private AacVariantOverlapIterator(TrackCursor<Variant> variantCursor, TrackCursor<?>... cursors) {
            this(variantCursor, Arrays.asList(cursors));
        }

        private AacVariantOverlapIterator(TrackCursor<Variant> theFirstCursor, List<TrackCursor<?>> cursors) {
            this(0, theFirstCursor, cursors);
        }

        /**
         * These constructors neither fill the mRNA map nor prime an element, so hasNext returns
         * false until findNext is called.
         */
        private AacVariantOverlapIterator(int windowLength, TrackCursor<Variant> theFirstCursor, List<TrackCursor<?>> cursors) {
            super(windowLength, theFirstCursor, cursors);
            mRnaTracklet = null;
            cdsTracklet = null;
        }

        private static TrackCursor<Feature> getMrnaTrackCursor(Tracklet<Feature> mRnaTracklet) {
            // When no mRNA tracklet is given, an always-empty cursor is used instead, so there are
            // always three cursors and index 2 always exists.
            return mRnaTracklet != null ? mRnaTracklet.getCursor() : new TrackCursor<Feature>() {
                @Override
                public void close() {
                    // No internal resources
                }

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public TrackItem<Feature> next() {
                    throw new NoSuchElementException();
                }
            };
        }

        @Override
        public void cleanup() {
            // The mRNA to cds map is emptied before the base cleanup runs.
            mrnaToOverlappingCds.clear();
            super.cleanup();
        }

        @Override
        public boolean hasNext() {
            return currentOverlapElement != null;
        }

        @Override
        public TrackOverlapElement<Variant> next() {
            if(currentOverlapElement == null) {
                throw new IllegalStateException();
            }

            // Compile variant element for current variant by connecting cds and variant information using mRNAs, ignore cds-cds tracks
            Set<Feature> consideredCdss = new HashSet<Feature>();
            Set<TrackItem<Feature>> consideredMrnaItems = new HashSet<TrackItem<Feature>>();
            for(TrackItem<Feature> cdsItem : IteratorTools.<Feature>foreach(currentOverlapElement.getOverlappingCdss())) {
                consideredCdss.add(cdsItem.get());
            }

            for(TrackItem<Feature> mrnaItem : IteratorTools.<Feature>foreach(currentOverlapElement.getOverlappingMrnas())) {
                consideredMrnaItems.add(mrnaItem);
                if(mrnaToOverlappingCds.containsKey(mrnaItem.get())) {
                    // All cdss overlapping a mrna can be related to the current variant
                    consideredCdss.addAll(mrnaToOverlappingCds.get(mrnaItem.get()));
                }
            }

            Set<TrackItem<Feature>> consideredCdsItem = new HashSet<TrackItem<Feature>>();

            for (Feature cds : consideredCdss) {
                // Cdss reached only through an mRNA have no track item of their own, so each one
                // is wrapped in a new item from the cds tracklet.
                consideredCdsItem.add(new FeatureTrackItem(cds, cdsTracklet));
            }

            // The order cds, variants, mRNAs must match what TrackParameters reads at indexes 0, 1
            // and 2.
            List<Iterator<TrackItem<?>>> overlappingItems = new ArrayList<Iterator<TrackItem<?>>>();

            // Add cds iterator
            overlappingItems.add(consideredCdsItem.iterator());

            // Add variant iterator unmodified
            overlappingItems.add(currentOverlapElement.getOverlappingVariants());

            // Add iterator over considered mrna
            overlappingItems.add(consideredMrnaItems.iterator());

            // Compile new element
            TrackOverlapElement<Variant> toe = new TrackOverlapElement<Variant>(currentOverlapElement.getVariant(), overlappingItems);

            // Start search for next element
            findNext();

            return toe;
        }

        private void initMrnasToOverlappingCds() {
            mrnaToOverlappingCds.clear();

            // A window of 0 pairs each mRNA only with cdss it overlaps directly; the mRNA cursor
            // goes first so that each element's item is an mRNA and index 0 holds its cdss.
            TrackOverlapIterator<Feature> cdsMrnaOverlap = new TrackOverlapIterator<Feature>(0, getMrnaTrackCursor(mRnaTracklet), cdsTracklet.getCursor());

            while(cdsMrnaOverlap.hasNext()) {
                TrackOverlapElement<Feature> element = cdsMrnaOverlap.next();

                // Get mrna feature
                Feature mrna = element.getItem().get();

                // Gather overlapping cds in list
                List<Feature> overlappingCds = new ArrayList<Feature>();
                for(TrackItem<Feature> cdsItem : IteratorTools.<Feature>foreach(element.getOverlappingItems().get(0))) {
                    overlappingCds.add(cdsItem.get());
                }

                // Save results
                mrnaToOverlappingCds.put(mrna, overlappingCds);
            }

            // The cursors opened for this one-off pass are closed here, because the iterator is
            // built locally and not returned.
            cdsMrnaOverlap.closeAllCursors();
        }

        /**
         * Clears the current element first, so hasNext turns false once the base iterator is
         * exhausted.
         */
        private void findNext() {
            currentOverlapElement = null;
            if(super.hasNext()) {
                currentOverlapElement = new AacVariantOverlapElement(super.next());
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private class AacVariantOverlapElement {
            private final TrackOverlapElement<Variant> overlapElement;

            public AacVariantOverlapElement(TrackOverlapElement<Variant> overlapElement) {
                this.overlapElement = overlapElement;
            }

            public TrackItem<Variant> getVariant() {
                return overlapElement.getItem();
            }

            /**
             * Index 0 follows the variant cursor placed first in the constructor.
             */
            public Iterator<TrackItem<?>> getOverlappingVariants() {
                return overlapElement.getOverlappingItems().get(0);
            }

            public Iterator<TrackItem<Feature>> getOverlappingCdss() {
                return (Iterator)overlapElement.getOverlappingItems().get(1);
            }

            public Iterator<TrackItem<Feature>> getOverlappingMrnas() {
                return (Iterator)overlapElement.getOverlappingItems().get(2);
            }
        }
    }
}
