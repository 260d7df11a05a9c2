/*
 * Annotates each variant of a variant tracklet with the coding change it causes in every
 * overlapping CDS. The variants are walked in order with a track overlap iterator that pairs each
 * variant with its overlapping CDSs, its neighbouring variants and, when given, its mRNA features.
 * annotateVariantsWithAminoAcidChanges drives the loop. processVariant computes the DNA and amino
 * acid changes per CDS, picks the change in the CDS whose mRNA region is largest, flags nearby
 * variants and decides the synonymous state. A TrackletAnnotator turns these results into output
 * objects. The overlapping iterators are read by position: index 0 is CDS, index 1 is variants and
 * index 2, if present, is mRNA.
 */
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterOrphanReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Holds static helpers and the annotation keys under which results are stored on each new variant.
 */
public class AminoAcidChangeTools {

    /**
     * Keys under which VariantTrackletAnnotator stores its six annotations on each new variant.
     */
    public static final String INTERSECTING_VARIANTS = "Other variants within codon";
    public static final String DNA_CHANGE = "Coding region change";
    public static final String AMINO_ACID_CHANGE = "Amino acid change";
    public static final String AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT = "Amino acid change in longest transcript";
    public static final String DNA_CHANGE_IN_LONGEST_TRANSCRIPT = "Coding region change in longest transcript";
    public static final String NON_SYNONYMOUS = "Non-synonymous";

    /**
     * Returns the default track overlap iterator to use to annotate variants with aac info.
     *
     * @param tracklet
     * @param cdsTracklet
     * @param mrnaTracklet
     * @return
     */
    public static TrackOverlapIterator<Variant> createAminoAcidChangeTrackOverlapIterator(
            final VariantTracklet tracklet,
            Tracklet<Feature> cdsTracklet,
            Tracklet<Feature> mrnaTracklet) {

        // Without an mRNA track a plain overlap iterator is enough: its overlapping items come in
        // cursor order, CDS at index 0 and variants at index 1, which matches what TrackParameters
        // expects. No index 2 exists, so processVariant builds no mRNA map.
        if (mrnaTracklet == null) {
            List<TrackCursor<?>> cursors = new ArrayList<TrackCursor<?>>();
            cursors.add(cdsTracklet.getCursor());
            cursors.add(tracklet.getCursor());
            return new TrackOverlapIterator<Variant>(2, tracklet.getCursor(), cursors);
        }

        // With mRNAs, the subclass also reports CDSs reached through an overlapping mRNA and
        // reorders the items to the same CDS, variant, mRNA layout.
        return new AacVariantOverlapIterator(tracklet, cdsTracklet, mrnaTracklet);
    }

    /**
     * 
     * @param v
     * @param genome
     * @param cdsTracklet
     * @param mrnaTracklet
     * @param translator
     * @param activity
     * @throws java.lang.InterruptedException
     * @return
     */
    public static VariantTracklet annotateVariantsWithAminoAcidChanges(
            final VariantTracklet v,
            final SymbolSource genome,
            FeatureTracklet cdsTracklet,
            FeatureTracklet mrnaTracklet,
            Translator translator,
            final Activity activity
            ) throws InterruptedException {

        // Call order matters: the builder must exist before any holder is added, and
        // finishTracklet runs only after the iterator is exhausted and its cursors are closed.
        VariantTrackletAnnotator annotator = new VariantTrackletAnnotator();
        Chromosome chromosome = v.getChromosome();
        TrackOverlapIterator<Variant> iter = createAminoAcidChangeTrackOverlapIterator(v, cdsTracklet, mrnaTracklet);

        annotator.createTrackletBuilder(chromosome);

        while (iter.hasNext()) {
            TrackOverlapElement<Variant> overlapElement = iter.next();
            final TrackItem<Variant> overlapTrackItem = overlapElement.getItem();

            // checkStop is polled between variants. Progress is the variant start over the
            // chromosome length, e.g. start 250000 on a chromosome of length 1000000 reports 0.25.
            activity.checkStop();
            activity.setProgress((double) overlapTrackItem.getStart() / (double) chromosome.getLength());

            // The annotator works on the holder it creates rather than on the input variant, and
            // the identity check below enforces that the two differ.
            Variant createObject = annotator.createVariantHolder(overlapTrackItem.get());
            final List<Iterator<TrackItem<?>>> overlappingItems = overlapElement.getOverlappingItems();
            processVariant(overlapTrackItem, genome, new TrackParameters(overlappingItems), translator, annotator, createObject);
            if (createObject == overlapTrackItem.get()) {
                throw new AssertionError("The algo should create new variants. Never modify existing ones!");
            }
            // A null holder is not added, so that variant is absent from the output tracklet.
            if (createObject != null) {
                annotator.addVariantHolderToTracklet(createObject);
            }
        }
        // Closes every cursor opened by the overlap iterator, including those on the input tracks.
        iter.closeAllCursors();

        activity.setProgress(1);
        return annotator.finishTracklet();
    }


    /**
     * Checks if any of the regions intersects the range from start to end position.
     *
     * @param regions
     * @param startPos
     * @param endPos
     * @return
     */
    private static boolean isIntersecting(List<Region> regions, int startPos, int endPos) {
        // Returns on the first region that intersects. An empty list gives false, so a variant
        // with no kept CDS is never marked as near another variant.
        for (Region r : regions) {
            if (r.isIntersecting(startPos, endPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds aac annotations to the variant.
     *
     * @param track variant item to process
     * @param genome genome to use
     * @param trackParameters
     * @param translator translator to use. Will create a default translator if null.
     * @param annotator 
     * @param variantHolder 
     * @return true if the variant causes no amino acid change. Null if the variant is not coding
     */
    static public <E, ET> Boolean processVariant(
            TrackItem<Variant> track,
            SymbolSource genome,
            TrackParameters trackParameters,
            Translator translator,
            TrackletAnnotator<E, ET> annotator,
            E variantHolder) {

        // Every iterator in trackParameters is consumed below, so one TrackParameters instance can
        // be processed only once.
        Iterator<TrackItem<Feature>> cdsIt = trackParameters.cdsIterator;
        Iterator<TrackItem<Variant>> variantIt = trackParameters.variantIt;

        // mapping from transcript ids to mrna features
        Map<String, Feature> mrnaMap = new HashMap<String, Feature>();
        // Keys are transcript ids; if two mRNAs share an id, the later one wins.
        if(trackParameters.mrnaIterator != null) {
            Iterator<TrackItem<Feature>> mrnaIt = trackParameters.mrnaIterator;
            while (mrnaIt.hasNext()) {
                Feature mrna = mrnaIt.next().get();
                mrnaMap.put(PolymorphismTools.TRANSCRIPT_ID_MAPPER.getMappingOf(mrna), mrna);
            }
        }

        Variant sa = track.get();

        // Drains the CDS iterator into a list. This full list, not the bounds-filtered one, later
        // decides whether the variant is coding.
        List<Feature> overlappingCdsList = IteratorTools.getList(new IteratorTrackItemWrapped<Feature>(cdsIt));

        List<DnaChange> dnaChanges = new ArrayList<DnaChange>();
        List<AminoAcidVariant> aacChanges = new ArrayList<AminoAcidVariant>();
        List<Region> cdsRegions = new ArrayList<Region>();
        // Tracks the change of the CDS with the largest mRNA (or CDS) region. It is chosen before
        // nulls are removed, so it may be null even when other CDSs give a change.
        DnaChange longestDnaChange = null;
        AminoAcidVariant longestAminoAcidChange = null;
        int longestSize = 0;
        for (Feature cds : overlappingCdsList) {
            // use default translator if not defined
            Translator translatorInUse = translator;
            // A null translator means each CDS uses the translator read from its own annotation,
            // so different CDSs may translate differently.
            if (translatorInUse == null) {
                translatorInUse = TranslatorTools.getTranslatorFromAnnotation(cds);
            }

            // retrieve mRNA
            String transcriptId = PolymorphismTools.TRANSCRIPT_ID_MAPPER.getMappingOf(cds);
            Feature mrna = mrnaMap.get(transcriptId);
            // Without a matching mRNA the CDS itself bounds the transcript.
            if (mrna == null) {
                mrna = cds;
            }
            // used the full cds region to allow complete amino acids
            final Region mrnaRegion = mrna.getRegion();
            // Skips CDSs whose transcript does not overlap the variant. With an mRNA spanning 100
            // to 200, a variant from 200 to 201 fails start < 200 and is skipped, while one from
            // 199 to 200 passes both tests.
            if(!(track.getEnd() > mrnaRegion.getFirstPos().getMin() && track.getStart() < mrnaRegion.getLastPos().getMax())) {
                // out of this processes bounds
                continue;
            }
            // The three lists grow together, one entry per kept CDS, so the last entries always
            // belong to the current CDS.
            cdsRegions.add(cds.getRegion());
            aacChanges.add(PolymorphismTools.getAminoAcidChange(genome, track.getStart(), track.getEnd(), sa.getSequenceAlteration().getAlternativeSymbols(), cds, mrna, translatorInUse));
            dnaChanges.add(PolymorphismTools.getDnaChange(genome, track.getStart(), track.getEnd(), cds, mrna, sa.getSequenceAlteration().getAlternativeSymbols()));

            // Strict greater-than keeps the first CDS on ties. The size is that of the mRNA region
            // when one was found, else that of the CDS region.
            int cdsSize = mrna.getRegion().getSize();
            if (cdsSize > longestSize) {
                longestSize = cdsSize;
                longestDnaChange = dnaChanges.get(dnaChanges.size() - 1);
                longestAminoAcidChange = aacChanges.get(aacChanges.size() - 1);
            }
        }

        // Remove all null elements from the list, since DnaChange and AminiAcidVariant can be null if no feature changes
        aacChanges.removeAll(Collections.singleton(null));
        // After removal, dnaChanges and aacChanges may differ in length and no longer line up by
        // CDS.
        dnaChanges.removeAll(Collections.singleton(null));

        // Other mutation on the same or adjacent codon
        TrackItem<Variant> adjSa;
        // Set when some other variant lies in a kept CDS region and within two positions of this
        // one.
        boolean variantsCloseToEachOther = false;
        while (variantIt.hasNext()) {
            adjSa = variantIt.next();
            // No need to include SNP with itself...
            if (adjSa.getStart() == track.getStart() && adjSa.getEnd() == track.getEnd()) {
                continue;
            }
            // With this variant at 100 to 101, a neighbour starting at 102 passes 102 < 103 but
            // one starting at 103 fails. On the other side, a neighbour ending at 99 passes 101 >
            // 100 but one ending at 98 fails.
            boolean isInSameOrAdjacentCodon =
                // Checking SA is in the vicinity of an actual SNP or insertion
                    isIntersecting(cdsRegions, adjSa.getStart(), adjSa.getEnd())
                    && adjSa.getStart() < track.getEnd() + 2
                    && adjSa.getEnd() + 2 > track.getStart();
            if (isInSameOrAdjacentCodon) {
                variantsCloseToEachOther = true;
            }
            // Stops at the first close variant and leaves the rest of the iterator unread.
            if (variantsCloseToEachOther) {
                // no need to check any more if we already have one
                break;
            }
        }

        // Stays null for a variant outside every overlapping CDS. Otherwise it is true when
        // hasChange finds no change in aacChanges, and VariantTrackletAnnotator then writes No
        // under Non-synonymous.
        Boolean nonSynonymous = null;
        if (isOverlapping(new Region(track.getStart(), track.getEnd()), overlappingCdsList)) {
            // set only if coding
            nonSynonymous = !AminoAcidVariantTools.hasChange(aacChanges);
        }

        // The annotator receives the same flag that is returned to the caller.
        annotator.annotateVariantHolder(variantHolder, dnaChanges, aacChanges, longestDnaChange, longestAminoAcidChange, variantsCloseToEachOther, nonSynonymous);
        return nonSynonymous;
    }

    /**
     * Uses the outermost bounds of regionA and returns true on the first CDS region intersecting
     * them; an empty list gives false.
     */
    private static boolean isOverlapping(Region regionA, List<Feature> overlappingCdsList) {
        int start = regionA.getFirstPos().getMin(),
                end = regionA.getLastPos().getMax();

        for (Feature feature : overlappingCdsList) {
            Region cdsRegion = feature.getRegion();
            if (cdsRegion.isIntersecting(start, end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks in call order: createTrackletBuilder once per chromosome, then
     * createVariantHolder, annotateVariantHolder and addVariantHolderToTracklet for each variant,
     * then finishTracklet once. E is the per-variant holder and ET the finished result.
     */
    public static interface TrackletAnnotator<E, ET> {

        public void createTrackletBuilder(Chromosome chromosome);

        E createVariantHolder(Variant variant);

        /**
         * dnaChange and aminoAcidChangeList hold only non-null entries, while the two longest
         * values and nonSynonymous may be null.
         */
        void annotateVariantHolder(E variantHolder, List<DnaChange> dnaChange, List<AminoAcidVariant> aminoAcidChangeList, DnaChange longestDnaChange, AminoAcidVariant longestAminoAcidChange, boolean closeToOtherVar, Boolean nonSynonymous);

        void addVariantHolderToTracklet(E variantHolder);

        ET finishTracklet();
    }

    /**
     * Produces a variant tracklet whose variants carry the results as text annotations.
     */
    public static class VariantTrackletAnnotator implements TrackletAnnotator<Variant, VariantTracklet> {

        /**
         * Null until createTrackletBuilder runs, and every other method here that adds or finishes
         * depends on it.
         */
        VariantTrackletBuilder trackletBuilder;

        @Override
        public void createTrackletBuilder(Chromosome chromosome) {
            // The factory builder is wrapped in FilterOrphanReferenceVariants before any variant
            // is added.
            trackletBuilder = new FilterOrphanReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome));
        }

        /**
         *
         * @param variantHolder 
         * @param dnaChanges
         * @param aacChangeList
         * @param longestDnaChange
         * @param longestAminoAcidChange
         * @param closeToOtherVar
         * @param nonSynonymous
         */
        @Override
        public void annotateVariantHolder(Variant variantHolder, List<DnaChange> dnaChanges, List<AminoAcidVariant> aacChangeList, DnaChange longestDnaChange, AminoAcidVariant longestAminoAcidChange, boolean closeToOtherVar, Boolean nonSynonymous) {
            variantHolder.addAnnotation(AminoAcidChangeTools.DNA_CHANGE, DnaChange.toUserString(dnaChanges));
            variantHolder.addAnnotation(AminoAcidChangeTools.AMINO_ACID_CHANGE, AminoAcidVariantTools.toUserString(aacChangeList));
            // A null longest value gives a null annotation value rather than the string of an
            // empty list.
            variantHolder.addAnnotation(AminoAcidChangeTools.AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT, longestAminoAcidChange == null ? null : AminoAcidVariantTools.toUserString(CreateList.of(longestAminoAcidChange)));
            variantHolder.addAnnotation(AminoAcidChangeTools.DNA_CHANGE_IN_LONGEST_TRANSCRIPT, longestDnaChange == null ? null : DnaChange.toUserString(CreateList.of(longestDnaChange)));
            variantHolder.addAnnotation(AminoAcidChangeTools.INTERSECTING_VARIANTS, closeToOtherVar ? "Yes" : "No");
            String nonSynonymousString;
            // Null means not coding and is written as a dash; true maps to No and false to Yes.
            if (nonSynonymous == null) {
                nonSynonymousString = "-";
            } else {
                nonSynonymousString = nonSynonymous ? "No" : "Yes";
            }
            variantHolder.addAnnotation(AminoAcidChangeTools.NON_SYNONYMOUS, nonSynonymousString);

        }

        @Override
        public VariantTracklet finishTracklet() {
            return trackletBuilder.finish();
        }

        @Override
        public void addVariantHolderToTracklet(Variant variantHolder) {
            trackletBuilder.add(variantHolder);
        }

        @Override
        public Variant createVariantHolder(Variant variant) {
            // The copy from createObject is the object annotated and added, as the identity check
            // in annotateVariantsWithAminoAcidChanges requires.
            return variant.createObject();
        }
    }

    /**
     * Look-ahead overlap iterator that widens each variant's CDS set with every CDS overlapping an
     * mRNA that overlaps the variant, so a transcript's CDSs are reached even when the variant
     * lies outside them.
     */
    private static class AacVariantOverlapIterator extends TrackOverlapIterator<Variant> {

        /**
         * Built at construction from an overlap pass of mRNAs against CDSs. Keys are mRNA
         * features, and values are the CDSs each one overlaps, possibly empty.
         */
        private final Map<Feature, List<Feature>> mRna2overlappingCds = new HashMap<Feature, List<Feature>>();

        /**
         * Names the positions of the superclass element, whose cursors were given in the order
         * variants, CDS, mRNA.
         */
        private class AacVariantOverlapElement {

            private final TrackOverlapElement<Variant> overlapElement;

            public AacVariantOverlapElement(TrackOverlapElement<Variant> overlapElement) {
                this.overlapElement = overlapElement;
            }

            public TrackItem<Variant> getVariant() {
                return overlapElement.getItem();
            }

            public Iterator<TrackItem<?>> getOverlappingVariants() {
                return overlapElement.getOverlappingItems().get(0);
            }

            @SuppressWarnings({"unchecked"})
            public Iterator<TrackItem<Feature>> getOverlappingCdss() {
                return (Iterator) overlapElement.getOverlappingItems().get(1);
            }

            @SuppressWarnings({"unchecked"})
            public Iterator<TrackItem<Feature>> getOverlappingMrnas() {
                return (Iterator) overlapElement.getOverlappingItems().get(2);
            }
        }
        private final Tracklet<Feature> cdsTracklet;
        private final Tracklet<Feature> mRnaTracklet;
        /**
         * The element to return next, or null once the superclass is exhausted; hasNext reads only
         * this.
         */
        private AacVariantOverlapElement currentOverlapElement = null;

        private static TrackCursor<Feature> getMrnaTrackCursor(Tracklet<Feature> mRnaTracklet) {
            /** If no mrna track is supplied, create anonymous cursor that always is empty */
            if (mRnaTracklet != null) {
                // With no mRNA tracklet, a cursor with no items is returned so the overlap passes
                // still run. Its close does nothing.
                return mRnaTracklet.getCursor();
            } else {
                return new TrackCursor<Feature>() {
                    @Override
                    public boolean hasNext() {
                        return false;
                    }

                    @Override
                    public TrackItem<Feature> next() {
                        throw new NoSuchElementException();
                    }

                    @Override
                    public void close() {
                    }
                };
            }
        }

        public AacVariantOverlapIterator(Tracklet<Variant> tracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet) {
            // This cursor order fixes the layout read by AacVariantOverlapElement. The variant
            // tracklet supplies both the driving cursor and a separate first overlap cursor.
            super(2, tracklet.getCursor(), CreateList.of(
                    tracklet.getCursor(),
                    cdsTracklet.getCursor(),
                    getMrnaTrackCursor(mRnaTracklet)
                    ));
            this.cdsTracklet = cdsTracklet;
            this.mRnaTracklet = mRnaTracklet;

            // Builds the mRNA map, then prefetches the first element so hasNext is correct before
            // any call to next.
            initMrnasToOverlappingCds();
            findNext();
        }

        private AacVariantOverlapIterator(TrackCursor<Variant> cursor, TrackCursor<?>... cursors) {
            this(cursor, Arrays.asList(cursors));
        }

        private AacVariantOverlapIterator(TrackCursor<Variant> cursor, List<TrackCursor<?>> cursors) {
            this(0, cursor, cursors);
        }

        /**
         * These constructors skip the mRNA map and the prefetch, so currentOverlapElement stays
         * null and hasNext returns false.
         */
        private AacVariantOverlapIterator(int which, TrackCursor<Variant> cursor, List<TrackCursor<?>> cursors) {
            super(which, cursor, cursors);
            this.mRnaTracklet = null;
            this.cdsTracklet = null;
        }

        @Override
        public void cleanup() {
            // Clears the mRNA map before the superclass cleanup.
            mRna2overlappingCds.clear();
            super.cleanup();
        }

        @Override
        public boolean hasNext() {
            return currentOverlapElement != null;
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public TrackOverlapElement<Variant> next() {
            if (currentOverlapElement == null) {
                throw new IllegalStateException();
            }
            // Sets remove duplicates, since a CDS may be reached both directly and through one or
            // more mRNAs.
            Set<Feature> cds = new HashSet<Feature>();
            Set<TrackItem<Feature>> mrna = new HashSet<TrackItem<Feature>>();

            // Both iterators of the current element are drained here, before findNext advances the
            // superclass.
            for (TrackItem<Feature> cdsTrackItem : IteratorTools.foreach(currentOverlapElement.getOverlappingCdss())) {
                cds.add(cdsTrackItem.get());
            }
            for (TrackItem<Feature> mrnaItem : IteratorTools.foreach(currentOverlapElement.getOverlappingMrnas())) {
                mrna.add(mrnaItem);
                if (mRna2overlappingCds.containsKey(mrnaItem.get())) {
                    cds.addAll(mRna2overlappingCds.get(mrnaItem.get()));
                }
            }

            Set<TrackItem<Feature>> cdsTrackItems = new HashSet<TrackItem<Feature>>();
            for (Feature feature : cds) {
                // Features are rewrapped as track items of cdsTracklet, whichever path found them.
                cdsTrackItems.add(new FeatureTrackItem(feature, cdsTracklet));
            }

            // Reorders the items to CDS, variants, mRNA, the layout TrackParameters reads. The
            // variants iterator is passed on unread.
            List<Iterator<TrackItem<?>>> items = new ArrayList<Iterator<TrackItem<?>>>();
            items.add((Iterator) cdsTrackItems.iterator());
            items.add((Iterator) currentOverlapElement.getOverlappingVariants());
            items.add((Iterator) mrna.iterator());

            TrackOverlapElement<Variant> next = new TrackOverlapElement<Variant>(
                currentOverlapElement.getVariant(),
                items
            );

            // Prefetches the following element so hasNext reflects it; the element built above is
            // then returned.
            findNext();
            return next;
        }

        private void initMrnasToOverlappingCds() {
            mRna2overlappingCds.clear();
            // Uses a new mRNA cursor and a new CDS cursor, separate from those of this iterator,
            // and closes them when done.
            TrackOverlapIterator<Feature> trackOverlapIterator = new TrackOverlapIterator<Feature>(0, getMrnaTrackCursor(mRnaTracklet), cdsTracklet.getCursor());
            while (trackOverlapIterator.hasNext()) {
                TrackOverlapElement<Feature> overlap = trackOverlapIterator.next();
                Feature mrna = overlap.getItem().get();
                List<Feature> cds = new ArrayList<Feature>();
                // Index 0 holds the only overlap cursor here, the CDS cursor.
                for (TrackItem<?> trackItem : IteratorTools.foreach(overlap.getOverlappingItems().get(0))) {
                    cds.add((Feature) trackItem.get());
                }
                mRna2overlappingCds.put(mrna, cds);
            }
            trackOverlapIterator.closeAllCursors();
        }

        private void findNext() {
            // Reset first, so an exhausted superclass leaves hasNext false.
            currentOverlapElement = null;
            if (super.hasNext()) {
                currentOverlapElement = new AacVariantOverlapElement(super.next());
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Holds one element's overlapping iterators by role. The list constructor expects CDS at index
     * 0, variants at index 1 and an optional mRNA iterator at index 2.
     */
    public static class TrackParameters {

        private Iterator<TrackItem<Feature>> cdsIterator;
        private Iterator<TrackItem<Variant>> variantIt;
        private Iterator<TrackItem<Feature>> mrnaIterator;

        public TrackParameters(List<Iterator<TrackItem<?>>> overlappingItems) {
            cdsIterator = (Iterator)overlappingItems.get(0);
            variantIt = (Iterator)overlappingItems.get(1);
            // With only two items, mrnaIterator stays null and processVariant builds no mRNA map.
            if(overlappingItems.size() > 2) {
                mrnaIterator = (Iterator)overlappingItems.get(2);
            }
        }

        /**
         * Lets callers pass the iterators directly; mrnaIterator may be null.
         */
        public TrackParameters(Iterator<TrackItem<Feature>> cdsIterator, Iterator<TrackItem<Variant>> variantIt, Iterator<TrackItem<Feature>> mrnaIterator) {
            this.cdsIterator = cdsIterator;
            this.variantIt = variantIt;
            this.mrnaIterator = mrnaIterator;
        }
    }
}
