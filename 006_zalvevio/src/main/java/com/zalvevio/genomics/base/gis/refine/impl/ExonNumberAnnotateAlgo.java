/*
 * Annotates each item of an input track with the gene name, transcript id and overlapped exon
 * numbers of transcripts taken from a chosen mRNA or CDS track. processItem receives the
 * overlapping transcript items for one main item, reads the one-transcript-per-gene flag and hands
 * both to addExonNumber. addExonNumber builds one OverlapExonEntry per overlapping transcript and,
 * if the flag is set, keeps only the entry that bestTranscriptComparator ranks first for each
 * gene. It then writes a gene, a transcript and an exon annotation for each remaining entry.
 * getSupportedTrackTypes swaps the inherited variant handler for one that sends variant output to
 * this class's OUTPUT_TRACK.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.FeatureGenomicInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.gis.algo.AbstractMultipleTrackTypesOverlapAlgo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Annotates track items with the gene, transcript and numbers of the transcript exons they overlap.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class ExonNumberAnnotateAlgo extends AbstractMultipleTrackTypesOverlapAlgo implements DefaultPermissionController {
	public static final String NAME = "Annotate with Exon Numbers";
	public static final String NAME_KEY = "exon_number_annotate_name";
    private static final String ID = "annotate_exon_numbers";
    private static final double VERSION = 1.7;
    public static long algoVersionUID = -287534697408227700L;

    /**
     * Accepts any Track type; the overlap handlers from getSupportedTrackTypes decide how each
     * kind is processed.
     */
    public static final ChannelDescription<Track> INPUT_TRACK = new ChannelDescription<>(
            "Input Track",
            "Variant, Annotation, Expression or Statistical Comparison Track",
            Track.class,
            "input-track-exonnumber-annotate");

    /**
     * Only the variant handler built in getSupportedTrackTypes returns this channel; other track
     * types keep the output channels from the inherited handlers.
     */
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<>("Annotated Variant Track",
            "Annotated Variant Track",
            VariantTrack.class,
            "output-track-exonnumber-annotate");

    public ExonNumberAnnotateAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void setupChannels() {
        // One output channel is added per supported track type, so the variant output channel
        // comes from the replacement handler below.
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        for (MultipleTrackTypesOverlapType trackType : getSupportedTrackTypes()) {
            addOutputChannel(trackType.getOutputChannel());
        }
    }

    /**
     * Built lazily and cached in the inherited supportedTrackTypes field; synchronized so
     * concurrent first calls fill the cache only once.
     */
    protected synchronized List<MultipleTrackTypesOverlapType> getSupportedTrackTypes() {
        if (supportedTrackTypes == null) {
            // A new list is filled from the inherited one, so replacing an entry below leaves the
            // list returned by super unchanged.
            List<MultipleTrackTypesOverlapType> trackTypes = new ArrayList<>(super.getSupportedTrackTypes());
            for (int i = 0; i < trackTypes.size(); i++) {
                MultipleTrackTypesOverlapType trackType = trackTypes.get(i);
                // Only the VariantTrack entry is replaced; all other track types keep the
                // inherited handler unchanged.
                if (trackType.getTrackTypeClass().equals(VariantTrack.class)) {
                    VariantOverlapAnnotateAlgo variantOverlapAnnotateAlgoWithDifferentVariantOutputChannel
                            = new VariantOverlapAnnotateAlgo(getApplicationContext(), this) {
                        @Override
                        protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
                            return ExonNumberAnnotateAlgo.OUTPUT_TRACK;
                        }
                    };
                    trackTypes.set(i, variantOverlapAnnotateAlgoWithDifferentVariantOutputChannel);
                }
            }
            supportedTrackTypes = trackTypes;
        }
        return supportedTrackTypes;
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    protected String getOutputTag() {
        return "EXON";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected ExonNumberAnnotateParameters getInterpreter(AlgoParameters parameters) {
        // A new interpreter is built on every call, so each item reads the current parameter
        // values again.
        return new ExonNumberAnnotateParameters(parameters);
    }

    protected boolean mentionFilteredItems() {
        return false;
    }

    /**
     * The transcripts used for overlap come from the single mandatory mRNA or CDS track parameter,
     * resolved through the application context.
     */
    protected List<ClcObject> getOverlapTracks() {
        ExonNumberAnnotateParameters interpreter = getInterpreter(getParameters());
        return interpreter.parameterTrack.getClcObjects(getApplicationContext());
    }

    @Override
    protected Annotatable processItem(Annotatable newAnnotatable, TrackItem<?> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {

        // The flag is read per item because getInterpreter creates a fresh parameters object each
        // time.
        boolean oneTranscriptPerGene = getInterpreter(getParameters()).oneTranscriptPerGene.get();

        addExonNumber(
                newAnnotatable,
                getRegion(newAnnotatable),
                mainItem,
                overlappingList,
                oneTranscriptPerGene);

        return newAnnotatable;
    }

    /**
     * <p>Add Exon numbers to an annotatable</p>
     *
     * <p>This method is called internally by processItem</p>
     *
     * @param newAnnotatable          Annotatable to add exon numbers to. Must be the same region as the one in
     *                                mainItem
     * @param region                  The region of the annotatable and mainItem
     * @param mainItem                The feature track element that should be annotated
     * @param overlappingList         Overlapping items matching the filter
     * @param oneTranscriptPerGene    Whether to only add exon numbers from a single transcript per gene
     */
    public static void addExonNumber(Annotatable newAnnotatable,
                                   Region region,
                                   TrackItem<?> mainItem,
                                   List<Iterator<TrackItem<?>>> overlappingList,
                                   boolean oneTranscriptPerGene) {
        // Holds one entry per overlapping transcript, kept in the order the iterator returns them.
        List<OverlapExonEntry> overlapExonEntries = new ArrayList<>();

        // NB: only the first overlapping list is considered
        if (!overlappingList.isEmpty()) {
            Iterator<TrackItem<?>> overlapping = overlappingList.get(0);
            while (overlapping.hasNext()) { // Process all items in the overlapping list
                TrackItem<?> trackItem = overlapping.next();
                // Items of the overlap track are cast to Feature; an item of any other type would
                // throw ClassCastException here.
                Feature transcript = (Feature) trackItem.get();
                FeatureGenomicInfo featureInfo = new FeatureGenomicInfo(transcript);
                Region transcriptRegion = transcript.getRegion();
                int intervalCount = transcriptRegion.numIntervals();
                List<Integer> exonNumbers = new ArrayList<>();
                // Each interval of the transcript region counts as one exon and is kept if it
                // intersects the annotated region between its first and last position.
                for (int i = 0; i < intervalCount; i++) {
                    Interval exon = transcriptRegion.getIntervalAt(i);
                    if (region.isIntersecting(exon.getFirstPos().getMin(), exon.getLastPos().getMax())) {
                        // Numbers follow the strand: with 5 intervals, index 0 becomes exon 1 on
                        // the plus strand and exon 5 on the minus strand.
                        int exonNumber = transcriptRegion.getStrand().equals(Region.Strand.MINUS) ? intervalCount - i : i + 1;
                        exonNumbers.add(exonNumber);
                    }
                }
                // An entry is added even when no exon intersects, such as for an item lying in an
                // intron; it then prints as "-/N".
                overlapExonEntries.add(new OverlapExonEntry(featureInfo, exonNumbers, transcript));
            }
        }
        if (oneTranscriptPerGene) {
            // Groups only entries that have a real gene name, so transcripts without one are never
            // merged under the "N/A" fallback.
            Map<String, List<OverlapExonEntry>> geneToEntries = new HashMap<>();
            for (OverlapExonEntry overlapExonEntry : overlapExonEntries) {
                if (overlapExonEntry.hasGeneName()) {
                    geneToEntries.computeIfAbsent(overlapExonEntry.getGeneName(),
                            k -> new ArrayList<>()).add(overlapExonEntry);
                }
            }

            List<OverlapExonEntry> overlapExonEntriesNew = new ArrayList<>();
            Set<String> mergedGenes = new HashSet<>();
            // Keeps the original order: the first entry of each gene is replaced by that gene's
            // best entry, later entries of the same gene are dropped, and unnamed entries all
            // stay. Example: [A(gene G), B(no gene), C(gene G)] becomes [best of A and C, B].
            for (OverlapExonEntry overlapExonEntry : overlapExonEntries) {
                if (overlapExonEntry.hasGeneName()) {
                    String geneName = overlapExonEntry.getGeneName();
                    if (!mergedGenes.contains(geneName)) {
                        // The comparator returns a negative value when its first argument is
                        // better, so the minimum is the preferred transcript.
                        OverlapExonEntry bestEntry = Collections.min(geneToEntries.get(geneName),
                                OverlapExonEntry::bestTranscriptComparator);
                        overlapExonEntriesNew.add(bestEntry);
                        mergedGenes.add(geneName);
                    }
                } else {
                    overlapExonEntriesNew.add(overlapExonEntry);
                }
            }
            overlapExonEntries = overlapExonEntriesNew;
        }

        if (!overlapExonEntries.isEmpty()) {
            // A missing gene name or transcript id is written as "N/A" by the entry getters.
            for (OverlapExonEntry overlapExonEntry : overlapExonEntries) {
                newAnnotatable.addAnnotation(AnnotationTypes.GENE.toString(), overlapExonEntry.getGeneName());
                newAnnotatable.addAnnotation(AnnotationTypes.MRNA_ACCESSION.toString(), overlapExonEntry.getTranscriptId());
                newAnnotatable.addAnnotation(AnnotationTypes.EXON.toString(), overlapExonEntry.getExonString());
            }
        }
    }

    /**
     * Pairs one overlapping transcript with its genomic info and the exon numbers that intersect
     * the annotated item.
     */
    private static class OverlapExonEntry {
        final FeatureGenomicInfo featureInfo;
        final List<Integer> exonNumbers;
        final Feature transcript;

        public OverlapExonEntry(FeatureGenomicInfo featureInfo, List<Integer> exonNumbers, Feature transcript) {
            this.featureInfo = featureInfo;
            this.exonNumbers = exonNumbers;
            this.transcript = transcript;
        }

        /**
         * True only if a gene name is present; getGeneName falls back to "N/A" instead.
         */
        boolean hasGeneName() {
            return featureInfo.getGeneName().isPresent();
        }

        String getGeneName() {
            return featureInfo.getGeneName().orElse("N/A");
        }

        String getTranscriptId() {
            return featureInfo.getTranscriptId().orElse("N/A");
        }

        /**
         * The total exon count is the number of intervals in the transcript region; it forms the
         * part after "/" in the exon string.
         */
        int numberOfExons() {
            return transcript.getRegion().numIntervals();
        }

        String getExonString() {
            // Example: a transcript with 7 intervals and no intersecting exon gives "-/7".
            if (exonNumbers.isEmpty()) {
                return "-/" + numberOfExons();
            } else {
                // Collapse the numbers into intervals in an exon string
                StringsBuilder exonStringBuilder = new StringsBuilder(",");
                // Runs of numbers that differ by exactly 1 in either direction collapse into
                // first..last; the absolute difference handles the descending order produced on
                // the minus strand. Example: plus strand, 5 exons, indexes 0, 1, 3 give "1..2" and
                // "4" joined by the builder's separator, then "/5"; minus strand, indexes 1 to 3
                // give "4..2/5".
                for (int i = 0; i < exonNumbers.size(); i++) {
                    int firstExonNumber = exonNumbers.get(i);
                    int lastExonNumber = firstExonNumber;
                    while (i + 1 < exonNumbers.size() && Math.abs(lastExonNumber - exonNumbers.get(i + 1)) == 1) {
                        lastExonNumber = exonNumbers.get(i + 1);
                        // Advancing the loop index here makes the outer loop continue after the
                        // end of the collapsed run.
                        i++;
                    }

                    if (firstExonNumber == lastExonNumber) {
                        exonStringBuilder.append(String.valueOf(firstExonNumber));
                    } else {
                        exonStringBuilder.append(firstExonNumber + ".." + lastExonNumber);
                    }
                }
                return exonStringBuilder.done() + "/" + numberOfExons();
            }
        }

        /**
         * Compares a and b based on which has a transcript that
         * <ul>
         *     <li>Is prioritized higher</li>
         *     <li>Overlaps more exons of the feature (e.g. variant)</li>
         *     <li>Is larger</li>
         *     <li>Is lexicographically largest</li>
         * </ul>
         *
         * <p>Returns a result less than 0 if a is better to add exon information from than b.</p>
         */
        static int bestTranscriptComparator(OverlapExonEntry a, OverlapExonEntry b) {
            // Prefer the transcript with the lowest priority number
            Number aPriority = PrioritizedTranscriptTools.getPriority(a.transcript);
            // A priority missing on either side skips the numeric comparison and falls to the
            // one-sided checks below.
            Number bPriority = PrioritizedTranscriptTools.getPriority(b.transcript);
            if (aPriority != null && bPriority != null) {
                // Example: priorities 1 and 2 give a negative result, so the transcript with
                // priority 1 wins; equal priorities fall through to the exon count.
                int compare = Double.compare(aPriority.doubleValue(), bPriority.doubleValue());
                if (compare != 0) {
                    return compare;
                }
            }
            // A transcript that has a priority always beats one without.
            if (aPriority != null && bPriority == null) {
                return -1;
            }
            if (aPriority == null && bPriority != null) {
                return 1;
            }

            // Prefer the transcript with the most overlapping exons
            int compare = Integer.compare(b.exonNumbers.size(), a.exonNumbers.size());
            if (compare != 0) {
                return compare;
            }

            // Prefer the larger transcript
            compare = Integer.compare(b.transcript.getRegion().getSize(), a.transcript.getRegion().getSize());
            // Ties on region size fall through to the transcript id, where the larger id wins
            // because the comparison is reversed.
            if (compare != 0) {
                return compare;
            }

            // Prefer the lexicographically largest transcript
            return b.getTranscriptId().compareTo(a.getTranscriptId());
        }
    }
}
