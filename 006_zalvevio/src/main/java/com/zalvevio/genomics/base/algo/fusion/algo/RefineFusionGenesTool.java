/*
 * Refines detected gene fusions one fusion chromosome at a time and produces two feature tracks.
 * The first holds fusion features on the fusion chromosomes; the second places the same fusions at
 * their breakpoints on the wildtype genome. For each fusion chromosome, doCalculate gathers the
 * fusions built on it and builds one FusionDataObject. That object counts wildtype and
 * fusion-crossing reads around the rightmost 5' and leftmost 3' breakpoints, and per-fusion read
 * counts, a z-score, a p-value and filter labels are derived from it. A
 * gene-id-to-wildtype-segment map, computed once up front with the same breakpoint selection, lets
 * read counting include wildtype reads on every fusion chromosome that shares a gene, mapped back
 * to original coordinates. The statistics are attached to every feature as annotations and passed
 * to the report builder.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionChrCoordinateMapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;
import com.zalvevio.genomics.base.algo.fusion.pz.PAndCTools;
import com.zalvevio.genomics.base.algo.fusion.readcount.FusionDataObjectBuilder;
import com.zalvevio.genomics.base.algo.fusion.readcount.FusionDataProvider;
import com.zalvevio.genomics.base.algo.fusion.report.DetectAndRefineFusionGenesReportBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class RefineFusionGenesTool {
    /**
     * Tag applied to the reference track's name to name the output genome built from the fusion
     * chromosomes.
     */
    private static final String OUTPUT_NAME_TAG = "fusions";

    private RefineFusionGenesTool() {

    }

    /**
     * Shared by every call and fetched from the factory manager singleton once, when the class is
     * initialised.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    /**
     * Refining a set of fusions, returns 2 separate {@link FeatureTrack} where the breakpoints have been adjusted to.
     * <p>
     * The first track contains fusion and the second track contains wildtype.
     * </p>
     *
     * @param fusions                      the fusions
     * @param genomeWt                     the genome or reference
     * @param matchTrackWtAndFusion        the matching track of reads that could participate in a fusion
     * @param matchTrackFusion             the matching based on newly created references
     * @param referenceWtAndFusion         the referencing including original and newly created
     * @param mRnaWtAndFusion              the mrna track including transcripts on the original genome and newly created
     *                                     transcripts
     * @param reportBuilder                to report the result to
     * @param geneIdToName                 to get gene name for new consensus sequences
     * @param params                       the parameters used
     * @param mainActivity                 for reporting progress
     * @param tom                          the temporary manager
     * @return the result
     * @throws InterruptedException if this is interrupted
     * @throws AlgoException        if the algorithm fails.
     */
    public static RefineFusionsResult doCalculate(final Fusions fusions,
                                                  final Genome genomeWt,
                                                  final MatchTrack matchTrackWtAndFusion,
                                                  final MatchTrack matchTrackFusion,
                                                  final Map<String, String> geneIdToName,
                                                  final SymbolTrack referenceWtAndFusion,
                                                  final FeatureTrack mRnaWtAndFusion,
                                                  final DetectAndRefineFusionGenesReportBuilder reportBuilder,
                                                  final DetectAndRefineFusionGenesParameters params,
                                                  final Activity mainActivity,
                                                  final TemporaryObjectManager tom)
            throws AlgoException, InterruptedException {

        // The output fusion genome reuses the chromosome set of the fusion-only match track, so
        // fusion features are added under the same chromosome objects the main loop iterates.
        final Set<Chromosome> fusionOnlyChromosomes = matchTrackFusion.getGenome().getChromosomes();
        final Set<Chromosome> wtOnlyChromosomes = genomeWt.getChromosomes();
        String symbolTrackRetaggedName = AlgoOutputNamingTools.createRetaggedName(referenceWtAndFusion.getName(), OUTPUT_NAME_TAG);
        final Genome genome = new Genome(symbolTrackRetaggedName, fusionOnlyChromosomes);
        // A tenth of the main progress is marked done here, and the remaining 0.9 goes to a child
        // activity that the per-chromosome loop advances.
        mainActivity.setProgress(0.1);
        final Activity childActivity = mainActivity.getChildActivity(0.9); // Creating refine fusions track
        mainActivity.setCurrentActivity("Refine fusions and updating statistics");

        /* The distance in the refine breakpoint region */
        final int distance = params.getBreakpointDistance();

        final FeatureTrackBuilder refinedFusionsOnFusionChrBuilder = TRACK_FACTORY.createFeatureTrackBuilder(DetectAndRefineFusionGenesAlgo.REFINED_FUSIONS_CHANNEL.getName(), genome);
        final FeatureTrackBuilder wildtypeTrackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(DetectAndRefineFusionGenesAlgo.NORMAL_REFERENCE_BREAKPOINTS_CHANNEL.getName(), genomeWt);
        // Handed to the temporary object manager for the whole run and deregistered only after the
        // wildtype track has been finished at the end.
        tom.registerCleanupable(wildtypeTrackBuilder);

        // One tracklet builder per wildtype chromosome, created up front because a fusion on any
        // fusion chromosome may add features to any wildtype chromosome; all are finished only
        // after the loop. Lookups use the chromosome resolved by name through
        // matchTrackWtAndFusion, so those chromosome objects must equal keys taken from genomeWt.
        Map<Chromosome, FeatureTrackletBuilder> refinedFusionsOnWildtypeOnlyTrackletBuilders = new HashMap<>();
        for (Chromosome c : wtOnlyChromosomes) {
            refinedFusionsOnWildtypeOnlyTrackletBuilders.put(c, TRACK_FACTORY.createFeatureTrackletBuilder(c, FeatureTypes.FUSION));
        }

        // Built once for all fusions: for each gene id, the wildtype-side segments of every fusion
        // chromosome that uses that gene. Each segment's strand comes from the gene's first
        // transcript on its original chromosome.
        Map<String, List<WtPartOfFusionChrom>> geneIdToFusionChromosomes = createGeneIdToFusionChromosomes(fusions,
                (breakPoint, geneId) ->
                extractOriginalStrand(mRnaWtAndFusion, breakPoint, geneId));
        int numberOfChromosomes = fusionOnlyChromosomes.size();
        int currentIteration = 0;

        for (Chromosome c : fusionOnlyChromosomes) {
            // On interruption only the fusion track builder is cleaned up here; the wildtype
            // builder stays registered with the temporary object manager.
            try {
                childActivity.checkStop();
            } catch (InterruptedException e) {
                refinedFusionsOnFusionChrBuilder.cleanup();
                throw e;
            }
            // Progress is reported before the chromosome is processed, so it reaches
            // numberOfChromosomes - 1 of numberOfChromosomes at most.
            childActivity.setProgress(currentIteration, numberOfChromosomes);

            // A fresh tracklet per fusion chromosome, finished and added to the fusion track at
            // the end of this iteration.
            FeatureTrackletBuilder refineFusionsTrackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(c, FeatureTypes.FUSION);

            // Linear scan over all fusions for each chromosome. The list must not be empty,
            // because the gene-name helpers and the breakpoint selection below take its first or
            // extreme element without checking.
            List<Fusion> fusionsOnChr = fusions.stream().filter(fusion -> fusion.getFusionChromosome().equals(c)).collect(Collectors.toList());

            // Gene names are taken from the first fusion on the chromosome and reused for every
            // fusion on it, in feature names and in the data object.
            String fivePrimeGeneName = getFivePrimeGeneName(fusionsOnChr, geneIdToName);

            String threePrimeGeneName = getThreePrimeGeneName(fusionsOnChr, geneIdToName);

            FusionDataObject fusionDataObject = setupFusionDataObject(matchTrackWtAndFusion, mRnaWtAndFusion, matchTrackFusion, distance, c, fusionsOnChr,
                    geneIdToFusionChromosomes, fivePrimeGeneName, threePrimeGeneName);
            // The provider answers the exon, read-count and naming queries that
            // computeFusionSummaryStats makes for each fusion.
            FusionDataProvider fusionDataProvider = new FusionDataProvider(fusionDataObject);

            List<FusionSummaryStats> allFusionSummaryStats = new ArrayList<>();
            for (Fusion fusion : fusionsOnChr) {
                BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
                BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();
                FusionSummaryStats fusionSummaryStats = computeFusionSummaryStats(fusionDataProvider, params, fusion);

                // determineFilterValue adds "PASS" only to an otherwise empty list, so checking
                // element 0 is the same as checking that no filter failed. The skip option only
                // trims what reaches the report; features are still created below for every
                // fusion.
                if (!params.skipNonsignificant.get() || "PASS".equals(fusionSummaryStats.filters.get(0))) {
                    allFusionSummaryStats.add(fusionSummaryStats);
                }

                // Fusion-side features carry the fusion region on this fusion chromosome and go
                // into this chromosome's tracklet.
                Feature fivePrimeFusionFeature = createFusionFeature(fusion, fusionDataObject, fusionSummaryStats, fivePrimeGeneName, threePrimeGeneName, true, false);
                Feature threePrimeFusionFeature = createFusionFeature(fusion, fusionDataObject, fusionSummaryStats, fivePrimeGeneName, threePrimeGeneName, false, false);
                refineFusionsTrackletBuilder.add(fivePrimeFusionFeature);
                refineFusionsTrackletBuilder.add(threePrimeFusionFeature);


                // Wildtype-side features carry the original breakpoint region and go to the
                // builder of each breakpoint's own wildtype chromosome. Each fusion therefore adds
                // one feature to each partner chromosome, or two to one chromosome when both
                // breakpoints lie on it.
                Feature fivePrimeFusionFeatureWt = createFusionFeature(fusion, fusionDataObject, fusionSummaryStats, fivePrimeGeneName, threePrimeGeneName, true, true);
                Feature threePrimeFusionFeatureWt = createFusionFeature(fusion, fusionDataObject, fusionSummaryStats, fivePrimeGeneName, threePrimeGeneName, false, true);
                Chromosome fivePrimeChromosome = matchNameToChromosome(fivePrimeBreakPoint.getChromosome(), matchTrackWtAndFusion);
                refinedFusionsOnWildtypeOnlyTrackletBuilders.get(fivePrimeChromosome).add(fivePrimeFusionFeatureWt);
                Chromosome threePrimeChromosome = matchNameToChromosome(threePrimeBreakPoint.getChromosome(), matchTrackWtAndFusion);
                refinedFusionsOnWildtypeOnlyTrackletBuilders.get(threePrimeChromosome).add(threePrimeFusionFeatureWt);

            }
            // The report receives the shared data object and only the stats kept by the skip
            // option.
            reportBuilder.addFusion(fusionDataObject, allFusionSummaryStats);
            refinedFusionsOnFusionChrBuilder.add(refineFusionsTrackletBuilder.finish());
            currentIteration ++;
        }

        // Finished once every fusion chromosome has been processed, before any wildtype tracklet
        // is finished.
        FeatureTrack refineFusionsOnly = refinedFusionsOnFusionChrBuilder.finish(DetectAndRefineFusionGenesAlgo.FUSION_TRACK_TYPE);


        // Every wildtype chromosome gets a tracklet, including chromosomes that no fusion touched;
        // those tracklets are empty.
        for (Chromosome c : wtOnlyChromosomes) {
            FeatureTracklet ft = refinedFusionsOnWildtypeOnlyTrackletBuilders.get(c).finish();
            wildtypeTrackBuilder.add(ft);
        }
        FeatureTrack wtTrack = wildtypeTrackBuilder.finish(DetectAndRefineFusionGenesAlgo.FUSION_TRACK_TYPE);
        tom.deregisterCleanupable(wildtypeTrackBuilder);
        return new RefineFusionsResult(refineFusionsOnly, wtTrack);
    }

    private static final String NAME_SEPARATOR = "-";

    /**
     * Uses the 3' gene id of the first fusion in the list, translated through geneIdToName when a
     * name is known and returned unchanged otherwise. An empty list makes iterator().next() throw
     * NoSuchElementException.
     */
    private static String getThreePrimeGeneName(List<Fusion> fusionsOnChr, Map<String, String> geneIdToName) {
        Fusion anyFusion = fusionsOnChr.iterator().next();
        String threePrimeGeneId = anyFusion.getThreePrimeGeneId();
        if (geneIdToName.containsKey(threePrimeGeneId)) {
            return geneIdToName.get(threePrimeGeneId);
        }
        return threePrimeGeneId;
    }

    /**
     * Same lookup as getThreePrimeGeneName, applied to the 5' gene id of the first fusion.
     */
    private static String getFivePrimeGeneName(List<Fusion> fusionsOnChr, Map<String, String> geneIdToName) {
        Fusion anyFusion = fusionsOnChr.iterator().next();
        String fivePrimeGeneId = anyFusion.getFivePrimeGeneId();
        if (geneIdToName.containsKey(fivePrimeGeneId)) {
            return geneIdToName.get(fivePrimeGeneId);
        }
        return fivePrimeGeneId;
    }

    /**
     * Builds the feature for one side of a fusion. fivePrime picks the breakpoint. wt picks the
     * region: the breakpoint's own region on its wildtype chromosome when true, otherwise the
     * matching fusion region on the fusion chromosome. Only the non-wildtype feature also records
     * the original region and chromosome.
     */
    private static Feature createFusionFeature(Fusion fusion,
                                               FusionDataObject fusionDataObject,
                                               FusionSummaryStats stats,
                                               String fivePrimeGeneName,
                                               String threePrimeGeneName,
                                               boolean fivePrime,
                                               boolean wt) {

        BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
        BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();

        BreakPoint thisBreakPoint = fivePrime ? fivePrimeBreakPoint : threePrimeBreakPoint;
        // Matches the fivePrime argument unless both breakpoints compare equal; in that case both
        // sides are labelled and placed as the 5' breakpoint.
        boolean isFivePrimeBreakpoint = fusion.getFivePrimeBreakPoint().equals(thisBreakPoint);
        // For example, gene names A and B give the feature name "A-B".
        String name = fivePrimeGeneName + NAME_SEPARATOR + threePrimeGeneName;
        Region fusionRegion = isFivePrimeBreakpoint ? fusion.getFivePrimeFusionRegion() : fusion.getThreePrimeFusionRegion();
        Feature feature = wt ? new Feature(name, thisBreakPoint.getRegion()) : new Feature(name, fusionRegion);

        feature.addAnnotation("Fusion number", fusion.getFusionRank());
        feature.addAnnotation("Fusion pair", fusion.getFusionPairId());

        // Chosen by the breakpoint's own isFivePrime flag, not by the fivePrime argument.
        String geneName = thisBreakPoint.isFivePrime() ? fivePrimeGeneName : threePrimeGeneName;
        feature.addAnnotation("Gene", geneName);
        feature.addAnnotation("5' gene", fivePrimeGeneName);
        feature.addAnnotation("3' gene", threePrimeGeneName);

        feature.addAnnotation("Breakpoint type", isFivePrimeBreakpoint ? "5'" : "3'");

        // Read counts, z-score, p-value, every filter label and the translocation name are
        // appended from the stats.
        feature.addAnnotations(stats.asAnnotations());

        String transcriptNames;
        // For a fusion inside one gene, when the setting requires it, only transcripts listed by
        // both breakpoints are kept. For example, {T1,T2} and {T2,T3} give "T2", and an empty
        // intersection gives an empty string.
        if (fivePrimeBreakPoint.isSameGeneAs(threePrimeBreakPoint)
            && FusionGeneSettings.isSameGeneFusionsMustBeSameTranscript()) {
            // only transcripts compatible with both breakpoints
            Collection<String> intersectionOfNames = new ArrayList<>(fivePrimeBreakPoint.getTranscriptNamesList());
            intersectionOfNames.retainAll(threePrimeBreakPoint.getTranscriptNamesList());
            transcriptNames = StringUtils.join(intersectionOfNames, ",");
        } else {
            transcriptNames = thisBreakPoint.getTranscriptNames();
        }
        feature.addAnnotation("Compatible transcripts", transcriptNames);
        feature.addAnnotation("Exon skipping", fusion.isSameGeneFusion() ? "Yes" : "No");
        feature.addAnnotation("Fusion with novel exon boundaries", fusion.isExotic() ? "Yes" : "No");

        // The annotation is added only when the fusion has a value, so it is absent rather than
        // empty otherwise.
        String aligningCdsValue = fusion.getAligningCdsValue();
        if (aligningCdsValue != null) {
            feature.addAnnotation("Found in-frame CDS", aligningCdsValue);
        }
        populateBreakPointDistance(feature, fusion);
        if (!wt) {
            feature.addAnnotation("Original breakpoint region", thisBreakPoint.getRegion());
            feature.addAnnotation("Original chromosome", thisBreakPoint.getChromosome());
        }
        // Every feature on both tracks, for every fusion on this chromosome, references the same
        // per-chromosome data object.
        feature.addAnnotation("Fusion plot", fusionDataObject);
        feature.setType(FeatureTypes.FUSION);
        return feature;
    }

    /**
     * Records the absolute distance between the fusion's base and unaligned breakpoints; positions
     * 1000 and 1250 give 250. -1 marks breakpoints on different chromosomes.
     */
    private static void populateBreakPointDistance(Feature feature, Fusion fusion) {
        BreakPoint baseBreakPoint = fusion.getBaseBreakPoint();
        BreakPoint unalignedBreakPoint = fusion.getUnalignedBreakPoint();
        int breakpointDistance;
        if (baseBreakPoint.getChromosome().equals(unalignedBreakPoint.getChromosome())) {
            breakpointDistance = Math.abs(baseBreakPoint.getBreakPoint() - unalignedBreakPoint.getBreakPoint());
        } else {
            breakpointDistance = -1;
        }
        feature.addAnnotation("Breakpoint distance", breakpointDistance);
    }

    /**
     * Builds the read-count data object for one fusion chromosome from its rightmost 5' and
     * leftmost 3' breakpoints. Counting runs in a fixed order: wildtype reads for the 5' gene's
     * segments, then for the 3' gene's segments, then 5' and 3' reads on the original chromosomes,
     * then fusion reads on c; build() is called last.
     */
    private static FusionDataObject setupFusionDataObject(MatchTrack matchTrack,
                                                          FeatureTrack mRnaTrack,
                                                          MatchTrack readsTrack,
                                                          int distance,
                                                          Chromosome c,
                                                          List<Fusion> fusionsOnChr,
                                                          Map<String, List<WtPartOfFusionChrom>> geneIdToFusionChromosomes,
                                                          String fivePrimeGeneName,
                                                          String threePrimeGeneName) {

        BreakPointAndFusionRegion rightMostFivePrimeBreakPoint = findRightMost5pBreakPoint(fusionsOnChr);
        BreakPointAndFusionRegion leftMostThreePrimeBreakPoint = findLeftMost3pBreakPoint(fusionsOnChr);

        FusionDataObjectBuilder fdob = createFusionDataProviderBuilder(matchTrack, mRnaTrack, distance, c, rightMostFivePrimeBreakPoint, leftMostThreePrimeBreakPoint,
                fivePrimeGeneName, threePrimeGeneName);

        // The gene ids are present in the map because it was built with the same
        // rightmost/leftmost selection on the same grouping by fusion chromosome; a missing key
        // would pass null to the loop.
        countWtSupportingReadsOnFusionChromosomes(fdob, matchTrack, geneIdToFusionChromosomes, rightMostFivePrimeBreakPoint.breakPoint, true);
        countWtSupportingReadsOnFusionChromosomes(fdob, matchTrack, geneIdToFusionChromosomes, leftMostThreePrimeBreakPoint.breakPoint, false);

        Chromosome fivePrimeChromosome = matchNameToChromosome(rightMostFivePrimeBreakPoint.breakPoint.getChromosome(), matchTrack);
        // Reads on the original chromosomes come from the same combined match track, with each
        // chromosome resolved by name in that track's genome.
        fdob.countFivePrimeReadsOnOriginalChr(matchTrack.getTracklet(fivePrimeChromosome));

        Chromosome threePrimeChromosome = matchNameToChromosome(leftMostThreePrimeBreakPoint.breakPoint.getChromosome(), matchTrack);
        fdob.countThreePrimeReadsOnOriginalChr(matchTrack.getTracklet(threePrimeChromosome));

        // Fusion reads come from readsTrack, which doCalculate passes as the fusion-only match
        // track, not from the combined track.
        fdob.countFusionReads(readsTrack.getTracklet(c));

        return fdob.build();
    }

    /**
     * Picks the fusion whose 3' fusion region starts leftmost; starts of 800, 650 and 900 pick
     * 650. get() throws NoSuchElementException on an empty list.
     */
    private static BreakPointAndFusionRegion findLeftMost3pBreakPoint(List<Fusion> fusionsOnChr) {
        Fusion fusionWithLeftMost3pBreakPoint =
                fusionsOnChr.stream()
                        .min(Comparator.comparingInt(fusion -> fusion.getThreePrimeFusionRegion().getFirstPos().getMin()))
                        .get();
        return new BreakPointAndFusionRegion(fusionWithLeftMost3pBreakPoint.getThreePrimeBreakPoint(), fusionWithLeftMost3pBreakPoint.getThreePrimeFusionRegion());
    }

    /**
     * Picks the fusion whose 5' fusion region starts rightmost; starts of 120, 340 and 200 pick
     * 340. These two picks anchor all coordinate mapping for the chromosome.
     */
    private static BreakPointAndFusionRegion findRightMost5pBreakPoint(List<Fusion> fusionsOnChr) {
        Fusion fusionWithRightMost5pBreakPoint =
                fusionsOnChr.stream()
                        .max(Comparator.comparingInt(fusion -> fusion.getFivePrimeFusionRegion().getFirstPos().getMin()))
                        .get();
        return new BreakPointAndFusionRegion(fusionWithRightMost5pBreakPoint.getFivePrimeBreakPoint(), fusionWithRightMost5pBreakPoint.getFivePrimeFusionRegion());
    }

    /**
     * Keeps a chosen breakpoint together with its region on the fusion chromosome, so the original
     * and fusion positions of one side travel together.
     */
    private static class BreakPointAndFusionRegion {
        final BreakPoint breakPoint;
        final Region fusionRegion;

        public BreakPointAndFusionRegion(BreakPoint breakPoint, Region fusionRegion) {
            this.breakPoint = breakPoint;
            this.fusionRegion = fusionRegion;
        }
    }

    /**
     * Counts wildtype-supporting reads for the breakpoint's gene on every fusion chromosome that
     * has a wildtype segment of that gene, including the chromosome being processed. isFivePrime
     * picks which side of the builder receives the counts.
     */
    static void countWtSupportingReadsOnFusionChromosomes(FusionDataObjectBuilder fdob,
                                                          MatchTrack matchTrack,
                                                          Map<String, List<WtPartOfFusionChrom>> geneIdToFusionChromosomes,
                                                          BreakPoint breakPoint,
                                                          boolean isFivePrime) {
        String geneId = breakPoint.getGeneId();
        List<WtPartOfFusionChrom> wtParts = geneIdToFusionChromosomes.get(geneId);
        for (WtPartOfFusionChrom wtPart : wtParts) {
            countWtSupportingReadsOnFusionChromosome(fdob, matchTrack, wtPart, isFivePrime);
        }
    }

    /**
     * Passes the segment's tracklet, interval and coordinate mapper to the 5' or the 3' counter of
     * the builder.
     */
    private static void countWtSupportingReadsOnFusionChromosome(FusionDataObjectBuilder fdob, MatchTrack matchTrack, WtPartOfFusionChrom wtPart, boolean isFivePrime) {
        Chromosome chromosome = wtPart.getChromosome();
        Interval wtInterval = wtPart.getWtInterval();
        IntUnaryOperator mapCoordinate = wtPart.getCoordinateMapper();
        if (isFivePrime) {
            fdob.countFivePrimeReadsOnFusionChromosome(matchTrack.getTracklet(chromosome), wtInterval,
                    mapCoordinate);
        } else {
            fdob.countThreePrimeReadsOnFusionChromosome(matchTrack.getTracklet(chromosome), wtInterval,
                    mapCoordinate);
        }
    }

    /**
     * Collects every failed criterion instead of stopping at the first. With zero crossing reads
     * and a minimum of 3, both "No support" and "Few supporting reads" are added. "PASS" is added
     * only when nothing failed, so it never appears with another label.
     */
    private static List<String> determineFilterValue(int fusionCrossingSupportingReads,
                                               double pValue,
                                               double zScore,
                                               DetectAndRefineFusionGenesParameters params) {
        List<String> filters = new ArrayList<>();

        if (fusionCrossingSupportingReads == 0) {
            filters.add("No support");
        }

        if (fusionCrossingSupportingReads < params.getMinimumSupportingReads()) {
            filters.add("Few supporting reads");
        }

        if (pValue > params.getMaximumPValue()) {
            filters.add("High p-value");
        }
        if (zScore < params.getMinimumZScore()) {
            filters.add("Low Z-score");
        }
        if (filters.size() == 0) {
            filters.add("PASS");
        }
        return filters;
    }

    private static FusionSummaryStats computeFusionSummaryStats(FusionDataProvider fusionDataProvider, DetectAndRefineFusionGenesParameters params, Fusion fusion) {
        BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
        BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();
        // Positions on the fusion chromosome, used for the exon lookup and the crossing-read
        // count.
        int fivePrimePos = fusion.getFivePrimeFusionRegion().getFirstPos().getMin();
        int threePrimePos = fusion.getThreePrimeFusionRegion().getFirstPos().getMin();

        // Positions on the original chromosomes, used for the wildtype read counts and the
        // translocation name.
        int fivePrimePosOriginal = fivePrimeBreakPoint.getRegion().getFirstPos().getMin();
        int threePrimePosOriginal = threePrimeBreakPoint.getRegion().getFirstPos().getMin();

        int fivePrimeExonNumber = fusionDataProvider.getDonorExonNumberFromPosition(fivePrimePos, true);
        int threePrimeExonNumber = fusionDataProvider.getAcceptorExonNumberFromPosition(threePrimePos, false);

        // An exon number of -1 gives zero coverage for that side without asking the provider.
        int fivePrimeReadCoverage = (fivePrimeExonNumber == -1) ? 0 : fusionDataProvider.getWtSupportingReadCount(fivePrimeExonNumber, fivePrimePosOriginal, true);
        int threePrimeReadCoverage = (threePrimeExonNumber == -1) ? 0 : fusionDataProvider.getWtSupportingReadCount(threePrimeExonNumber, threePrimePosOriginal, false);

        // If either side has no exon, crossing reads are set to 0 without a provider query, which
        // also adds "No support" to the filters.
        boolean exoticFusionBeyondBoundsOfPrioritizedTranscript = fivePrimeExonNumber == -1 || threePrimeExonNumber == -1;
        int fusionCrossingSupportingReads = exoticFusionBeyondBoundsOfPrioritizedTranscript ? 0 : fusionDataProvider.getFusionCrossingSupportingReadCount(fivePrimePos, threePrimePos);

        // 5' coverage 40, 3' coverage 30 and 10 crossing reads give a total of 60. When both exon
        // lookups return -1, all three terms are 0 and so is the total.
        int totalReadCount = fivePrimeReadCoverage + threePrimeReadCoverage - fusionCrossingSupportingReads;
        // Both statistics use the same counts, the minimum supporting reads and the assumed error
        // rate parameter.
        double zScore = PAndCTools.zScore(fusionCrossingSupportingReads, totalReadCount, params.getMinimumSupportingReads(), params.assumedErrorRate.get());
        double pValue = PAndCTools.pValue(fusionCrossingSupportingReads, totalReadCount, params.getMinimumSupportingReads(), params.assumedErrorRate.get());

        List<String> filters = RefineFusionGenesTool.determineFilterValue(fusionCrossingSupportingReads, pValue, zScore, params);
        String hgvsName = fusionDataProvider.getHgvsNameFromPositions(fivePrimePosOriginal, threePrimePosOriginal);
        return new FusionSummaryStats(fusionCrossingSupportingReads, fivePrimeReadCoverage, threePrimeReadCoverage, totalReadCount, zScore, pValue, filters, fivePrimePosOriginal, threePrimePosOriginal, hgvsName);
    }

    /**
     * Per-fusion result used both for feature annotations and for the report builder.
     */
    public static class FusionSummaryStats {
        private final int fusionCrossingSupportingReads;
        private final int fivePrimeReadCoverage;
        private final int threePrimeReadCoverage;
        private final double zScore;
        private final double pValue;
        private final List<String> filters;
        private final String hgvsName;
        /**
         * Hold the original-chromosome positions that computeFusionSummaryStats passes in, not the
         * fusion-chromosome positions.
         */
        private int fivePrimePos;
        private int threePrimePos;

        FusionSummaryStats(int fusionCrossingSupportingReads,
                           int fivePrimeReadCoverage,
                           int threePrimeReadCoverage,
                           int totalReadCount,
                           double zScore,
                           double pValue,
                           List<String> filters,
                           int fivePrimePos,
                           int threePrimePos,
                           String hgvsName) {
            this.fusionCrossingSupportingReads = fusionCrossingSupportingReads;
            this.fivePrimeReadCoverage = fivePrimeReadCoverage;
            this.threePrimeReadCoverage = threePrimeReadCoverage;
            this.zScore = zScore;
            this.pValue = pValue;
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
            // not show here, and it rejects null entries.
            this.filters = List.copyOf(filters);
            this.fivePrimePos = fivePrimePos;
            this.threePrimePos = threePrimePos;
            this.hgvsName = hgvsName;
        }

        /**
         * Adds one "Filter" entry per label, so a failing fusion can carry the same key several
         * times. The positions are not included.
         */
        public List<ClcKeyValue> asAnnotations() {
            List<ClcKeyValue> annotations = new ArrayList<>();
            annotations.add(new ClcKeyValue("Fusion crossing reads", fusionCrossingSupportingReads));
            annotations.add(new ClcKeyValue("5' read coverage", fivePrimeReadCoverage));
            annotations.add(new ClcKeyValue("3' read coverage", threePrimeReadCoverage));
            annotations.add(new ClcKeyValue("Z-score", zScore));
            annotations.add(new ClcKeyValue("P-value", pValue));
            for (String filter : filters) {
                annotations.add(new ClcKeyValue("Filter", filter));
            }
            annotations.add(new ClcKeyValue("Translocation name", hgvsName));
            return annotations;
        }

        public int getFivePrimeReadCoverage() {
            return fivePrimeReadCoverage;
        }

        public int getThreePrimeReadCoverage() {
            return threePrimeReadCoverage;
        }

        public int getFusionCrossingSupportingReads() {
            return fusionCrossingSupportingReads;
        }

        public double getzScore() {
            return zScore;
        }

        public double getpValue() {
            return pValue;
        }

        public String getHgvsName() {
            return hgvsName;
        }

        /**
         * The stored list is already unmodifiable; callers get a read-only view of it.
         */
        public List<String> getFilter() {
            return Collections.unmodifiableList(filters);
        }

        public int getFivePrimePos() {
            return fivePrimePos;
        }

        public int getThreePrimePos() {
            return threePrimePos;
        }
    }

    /**
     * Chromosomes for both sides are resolved by name through matchTrack's genome and then used to
     * read transcripts from mRnaTrack.
     */
    private static FusionDataObjectBuilder createFusionDataProviderBuilder(MatchTrack matchTrack,
                                                                           FeatureTrack mRnaTrack,
                                                                           int distance,
                                                                           Chromosome c,
                                                                           BreakPointAndFusionRegion rightMostFivePrimeBreakPoint,
                                                                           BreakPointAndFusionRegion leftMostThreePrimeBreakPoint,
                                                                           String fivePrimeGeneName,
                                                                           String threePrimeGeneName) {
        Chromosome fivePrimeChromosome = matchNameToChromosome(rightMostFivePrimeBreakPoint.breakPoint.getChromosome(), matchTrack);
        Chromosome threePrimeChromosome = matchNameToChromosome(leftMostThreePrimeBreakPoint.breakPoint.getChromosome(), matchTrack);

        String fivePrimeGeneId = rightMostFivePrimeBreakPoint.breakPoint.getGeneId();
        String threePrimeGeneId = leftMostThreePrimeBreakPoint.breakPoint.getGeneId();

        // extractTranscriptsByGeneId throws IllegalArgumentException when a gene has no transcript
        // on its chromosome, so the iterator().next() calls below always find an element.
        final List<Feature> fivePrimeTranscripts = extractTranscriptsByGeneId(fivePrimeGeneId, fivePrimeChromosome, mRnaTrack);
        final List<Feature> threePrimeTranscripts = extractTranscriptsByGeneId(threePrimeGeneId, threePrimeChromosome, mRnaTrack);
        // All transcripts on the fusion chromosome c, in cursor order, without filtering by gene.
        List<Feature> fusionTranscripts = extractAllTranscripts(c, mRnaTrack);

        int breakPoint5pFusionPos = rightMostFivePrimeBreakPoint.fusionRegion.getFirstPos().getMin();
        int breakPoint3pFusionPos = leftMostThreePrimeBreakPoint.fusionRegion.getFirstPos().getMin();

        // Each gene's strand is taken from its first transcript in cursor order.
        final Region.Strand fivePrimeStrand = fivePrimeTranscripts.iterator().next().getRegion().getStrand();
        final Region.Strand threePrimeStrand = threePrimeTranscripts.iterator().next().getRegion().getStrand();

        // True when both chosen breakpoints belong to the same gene.
        boolean exonSkipping = rightMostFivePrimeBreakPoint.breakPoint.isSameGeneAs(leftMostThreePrimeBreakPoint.breakPoint);

        int breakPoint5pOriginalPos = rightMostFivePrimeBreakPoint.breakPoint.getRegion().getFirstPos().getMin();
        int breakPoint3pOriginalPos = leftMostThreePrimeBreakPoint.breakPoint.getRegion().getFirstPos().getMin();

        // Maps between fusion-chromosome and original positions on both sides. It is built from
        // the same positions and strand source as the wildtype segments made by
        // createGeneIdToFusionChromosomes.
        FusionChrCoordinateMapper coordinateMapper = new FusionChrCoordinateMapper(breakPoint5pFusionPos, breakPoint5pOriginalPos, breakPoint3pFusionPos, breakPoint3pOriginalPos, fivePrimeStrand, threePrimeStrand);
        return new FusionDataObjectBuilder(
                fivePrimeGeneName,
                threePrimeGeneName,
                fivePrimeTranscripts,
                threePrimeTranscripts,
                fusionTranscripts,
                coordinateMapper,
                fivePrimeChromosome.getName(),
                threePrimeChromosome.getName(),
                distance,
                exonSkipping
        );
    }

    /**
     * Linear scan of every transcript on the chromosome, keeping those whose gene id read through
     * TranscriptUtils equals geneId, in cursor order. An empty result throws
     * IllegalArgumentException.
     */
    private static List<Feature> extractTranscriptsByGeneId(String geneId, Chromosome chromosome, FeatureTrack mRnaTrack) {
        TrackCursor<Feature> cursor = mRnaTrack.getTracklet(chromosome).getCursor();
        List<Feature> transcripts = new ArrayList<>();
        while (cursor.hasNext()) {
            Feature mrna = cursor.next().get();
            String name = TranscriptUtils.getGeneIdOnTranscript(mrna);
            if (name.equals(geneId)) {
                transcripts.add(mrna);
            }
        }
        if (transcripts.isEmpty()) {
            throw new IllegalArgumentException("Could not find any transcripts on chromosome " + chromosome + " with genename: " + geneId);
        }
        return transcripts;
    }

    /**
     * Collects every transcript on the chromosome in cursor order; an empty tracklet gives an
     * empty list.
     */
    private static List<Feature> extractAllTranscripts(Chromosome chromosome, FeatureTrack mRnaTrack) {
        TrackCursor<Feature> cursor = mRnaTrack.getTracklet(chromosome).getCursor();
        List<Feature> transcripts = new ArrayList<>();
        while (cursor.hasNext()) {
            Feature mrna = cursor.next().get();
            transcripts.add(mrna);
        }
        return transcripts;
    }

    /**
     * Groups fusions by fusion chromosome and splits each chromosome at the rightmost 5' and
     * leftmost 3' fusion positions. This gives a 5' wildtype segment from 0 to the 5' position and
     * a 3' segment from the 3' position to the chromosome length. Each segment is filed under its
     * gene id: a gene used on several fusion chromosomes collects several segments, and a
     * same-gene fusion files both under one key.
     */
    static Map<String, List<WtPartOfFusionChrom>> createGeneIdToFusionChromosomes(Fusions fusions, BiFunction<BreakPoint, String, Region.Strand> strandProvider) {
        Map<String, List<WtPartOfFusionChrom>> result = new HashMap<>();
        Map<Chromosome, List<Fusion>> fusionsGroupedByChr = fusions.stream().collect(Collectors.groupingBy(Fusion::getFusionChromosome));
        for (List<Fusion> groupedFusions : fusionsGroupedByChr.values()) {
            BreakPointAndFusionRegion rightMostFivePrimeBreakPoint = findRightMost5pBreakPoint(groupedFusions);
            BreakPointAndFusionRegion leftMostThreePrimeBreakPoint = findLeftMost3pBreakPoint(groupedFusions);

            String fivePrimeGeneId = rightMostFivePrimeBreakPoint.breakPoint.getGeneId();
            String threePrimeGeneId = leftMostThreePrimeBreakPoint.breakPoint.getGeneId();

            // The caller supplies the strand lookup; doCalculate uses the first transcript of the
            // gene on its original chromosome.
            final Region.Strand fivePrimeStrand = strandProvider.apply(rightMostFivePrimeBreakPoint.breakPoint, fivePrimeGeneId);
            final Region.Strand threePrimeStrand = strandProvider.apply(leftMostThreePrimeBreakPoint.breakPoint, threePrimeGeneId);

            int breakPoint5pFusionPos = rightMostFivePrimeBreakPoint.fusionRegion.getFirstPos().getMin();
            int breakPoint3pFusionPos = leftMostThreePrimeBreakPoint.fusionRegion.getFirstPos().getMin();

            int breakPoint5pOriginalPos = rightMostFivePrimeBreakPoint.breakPoint.getRegion().getFirstPos().getMin();
            int breakPoint3pOriginalPos = leftMostThreePrimeBreakPoint.breakPoint.getRegion().getFirstPos().getMin();

            // A 5' position of 500 and a 3' position of 520 on a chromosome of length 2000 give
            // the intervals (0, 500) and (520, 2000).
            Interval fivePrimeWtInterval = Interval.createSimple(0, breakPoint5pFusionPos);
            // Every fusion in the group shares this chromosome, so the first one is enough.
            Chromosome fusionChromosome = groupedFusions.get(0).getFusionChromosome();
            Interval threePrimeWtInterval = Interval.createSimple(breakPoint3pFusionPos, fusionChromosome.getLength());

            WtPartOfFusionChrom fivePrimeWtPart =
                    new WtPartOfFusionChrom(fusionChromosome, fivePrimeWtInterval, breakPoint5pFusionPos, breakPoint5pOriginalPos, fivePrimeStrand);
            WtPartOfFusionChrom threePrimeWtPart =
                    new WtPartOfFusionChrom(fusionChromosome, threePrimeWtInterval, breakPoint3pFusionPos, breakPoint3pOriginalPos, threePrimeStrand);

            result.computeIfAbsent(fivePrimeGeneId, s -> new ArrayList<>()).add(fivePrimeWtPart);
            result.computeIfAbsent(threePrimeGeneId, s -> new ArrayList<>()).add(threePrimeWtPart);
        }
        return result;
    }

    /**
     * Resolves the breakpoint's chromosome by name in mRnaTrack's genome and returns the strand of
     * the gene's first transcript there. Throws IllegalArgumentException if the chromosome or the
     * transcripts are not found.
     */
    private static Region.Strand extractOriginalStrand(final FeatureTrack mRnaTrack, BreakPoint breakPoint, String geneId) {
        Chromosome chromosome = matchNameToChromosome(breakPoint.getChromosome(), mRnaTrack);
        final List<Feature> transcripts = extractTranscriptsByGeneId(geneId, chromosome, mRnaTrack);
        final Region.Strand strand = transcripts.get(0).getRegion().getStrand();
        return strand;
    }

    /**
     * A wildtype-side segment of a fusion chromosome together with a mapping from its positions
     * back to the original chromosome.
     */
    static class WtPartOfFusionChrom {
        private final Chromosome chr;
        private final Interval wtRegion;
        private final IntUnaryOperator coordinateMapper;

        WtPartOfFusionChrom(Chromosome chr,
                            Interval wtRegion,
                            int fusionPos,
                            int originalPos,
                            Region.Strand originalStrand) {
            this.chr = chr;
            this.wtRegion = wtRegion;
            // Plus strand shifts and any other strand mirrors around the anchor. With fusionPos
            // 500 and originalPos 12000, position 480 maps to 11980 on PLUS and to 12020
            // otherwise.
            coordinateMapper = (i) -> originalPos + (originalStrand == Region.Strand.PLUS ? i - fusionPos : fusionPos - i);
        }

        public Chromosome getChromosome() {
            return chr;
        }

        public Interval getWtInterval() {
            return wtRegion;
        }

        public IntUnaryOperator getCoordinateMapper() {
            return coordinateMapper;
        }
    }


    /**
     * Linear search by name over the track's genome that returns the first match. Throws
     * IllegalArgumentException when no chromosome has that name.
     */
    private static Chromosome matchNameToChromosome(String chromosomeName, Track<?> track) {
        Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
        for (Chromosome c : chromosomes) {
            if (c.getName().equals(chromosomeName)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Chromosome not found: " + chromosomeName);
    }

    /**
     * Holds the fusion-chromosome track and the wildtype track that doCalculate produces.
     */
    public static class RefineFusionsResult {
        public final FeatureTrack refinedBreakPointsFusion;
        public final FeatureTrack refinedBreakPointsWt;

        public RefineFusionsResult(FeatureTrack refinedBreakPointsFusion,
                                   FeatureTrack refinedBreakPointsWt) {
            this.refinedBreakPointsFusion = refinedBreakPointsFusion;
            this.refinedBreakPointsWt = refinedBreakPointsWt;
        }

        /**
         * Fusion track first, then wildtype. List.of returns an immutable list and throws
         * NullPointerException if either track is null.
         */
        public Collection<FeatureTrack> getAllTracks() {
            return List.of(refinedBreakPointsFusion, refinedBreakPointsWt);
        }
    }
}
