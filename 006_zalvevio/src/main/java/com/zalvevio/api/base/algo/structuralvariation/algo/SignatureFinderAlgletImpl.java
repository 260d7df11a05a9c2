/*
 * Runs structural variant signature detection over a list of read matches against one reference
 * sequence. calculateInner takes the matches, the reference and a masking track from the input
 * channels, then builds a set of signature finders chosen by the analysis type. It feeds each
 * match to that set, skipping matches outside the masking regions and only counting matches whose
 * reads total more than 5000 bases. The finder set then computes cutoffs and finds aberrant
 * regions into a signature list builder, and the resulting signatures are linked and converted
 * into variants. Both lists are posted on the two output channels. Temporary objects are
 * registered with the object manager while in use and released once they are disposed of or
 * posted.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.SignatureLinkage;
import com.zalvevio.api.base.algo.structuralvariation.SignatureLinker;
import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.SignaturesToVariantsConverter;
import com.zalvevio.api.base.algo.structuralvariation.VariantList;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.CoverageFinder;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.LeftUnalignedEndFinder;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.RightUnalignedEndFinder;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinder;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinderSet;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinderSetBuilder;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinderSetImpl;
import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.ModelFreeVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegion;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegionImpl;

import java.util.List;
import java.util.Set;

public class SignatureFinderAlgletImpl extends AbstractAlglet implements SignatureFinderAlglet {

    /**
     * Channel names are the keys used both to create the channels in the constructor and to look
     * them up in the getters, so the two must stay in step.
     */
    private static final String MATCHES = "matches";
    private static final String MASKING = "masking track";
    private static final String REFERENCE = "reference";
    private static final String SIGNATURES = "structural signatures";
    private static final String VARIANT = "structural variations";

    /**
     * Number of reads skipped as too long during the last run; reset at the start of
     * calculateInner and read afterwards through getTotalLongReads.
     */
    private long totalLongReads;

    public SignatureFinderAlgletImpl(ApplicationContext context) {
        // Three input channels and two output channels; the getters below fetch them by type and
        // name.
        super(CreateList.of(
                InputChannels.createDefaultChannel("Matches", "Matches among which variants are to be detected", MatchList.class, MATCHES),
                InputChannels.createDefaultChannel("Reference", "Symbols of the reference sequence", SymbolSource.class, REFERENCE),
                InputChannels.createDefaultChannel("Masking track", "Restrict analysis to this masking track", FeatureTrack.class, MASKING)),
                CreateList.of(OutputChannels.createDefaultChannel("Structural signatures", "Structural signature", SignatureList.class, SIGNATURES),
                        OutputChannels.createDefaultChannel("Structural variants", "Structural variants", VariantList.class, VARIANT)
                ));
    }

    /**
     * Wraps the single interpreter for these parameters in a list.
     */
    public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
        return CreateList.of(createParametersInterpreter(parameters));
    }

    @Override
    public SignatureFinderInterpreter createParametersInterpreter(AlgoParameters parameters) {
        return new SignatureFinderInterpreter(parameters);
    }

    @Override
    public InputChannel<MatchList> getMatchListInputChannel() {
        return getInputChannel(MatchList.class, MATCHES);
    }

    @Override
    public InputChannel<SymbolSource> getReferenceInputChannel() {
        return getInputChannel(SymbolSource.class, REFERENCE);
    }

    @Override
    public InputChannel<FeatureTrack> getMaskingTrack() {
        return getInputChannel(FeatureTrack.class, MASKING);
    }

    @Override
    public OutputChannel<SignatureList> getSignatureOutputChannel() {
        return getOutputChannel(SignatureList.class, SIGNATURES);
    }

    @Override
    public OutputChannel<VariantList> getVariantOutputChannel() {
        return getOutputChannel(VariantList.class, VARIANT);
    }

    @Override
    protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom,
                                  ActivityProvider activityProvider) throws AlgoException, InterruptedException {

        MatchList matchList = InputChannels.takeSingleton(getMatchListInputChannel());
        Activity activity = activityProvider.getActivityFor(matchList);
        FeatureTrack maskingTrack = InputChannels.takeSingleton(getMaskingTrack());
        SymbolSource main = InputChannels.takeSingleton(getReferenceInputChannel());
        // A fresh interpreter reads this run's parameter values.
        SignatureFinderInterpreter parms = new SignatureFinderInterpreter(parameters);
        int minReads = parms.minNumberOfReads.get();
        int minSize = parms.minLength.get();
        double pValue = parms.pValue.get();
        SignatureFinderInterpreter.AnalysisType type = parms.analysisType.get();
        int maxMismatch = parms.maxNumberMismatches.get();
        boolean ignoreBrokenPairs = parms.ignoreBrokenPairs.get();
        double minConsensusCoverage = parms.minConsensusCoverage.get();
        byte minQScore = parms.minQScore.get();
        // Passed to both end finders alongside the mismatch limit, and not taken from the
        // parameters.
        int extendWhenMismatch = 10;  // fixed
        SignatureFinderSetBuilder setBuilder = new SignatureFinderSetBuilder();
        // SV analysis adds left and right unaligned end finders, which take the negation of
        // ignoreBrokenPairs, plus a coverage finder with a unique-only background. Any other type
        // uses only a coverage finder over all matches, which also takes the minimum length.
        if (type == SignatureFinderInterpreter.AnalysisType.SV) {
            SignatureFinder finderLeft = new LeftUnalignedEndFinder(
                    main.getLength(), 4, main,
                    !ignoreBrokenPairs, maxMismatch, extendWhenMismatch, minConsensusCoverage, minQScore
            );
            SignatureFinder finderRight = new RightUnalignedEndFinder(
                    main.getLength(), 4, main,
                    !ignoreBrokenPairs, maxMismatch, extendWhenMismatch, minConsensusCoverage, minQScore
            );
            setBuilder
                    .addSignatureFinder(finderLeft)
                    .addSignatureFinder(finderRight);
            setBuilder.addCoverage(SignatureFinderSetImpl.CoverageBackground.UNIQUE_ONLY,
                    new CoverageFinder(main.getLength(), true, false)
            );
        } else {
            setBuilder.addCoverage(SignatureFinderSetImpl.CoverageBackground.ALL,
                    new CoverageFinder(main.getLength(), false, false, minSize)
            );
        }

        SignatureFinderSet finder = setBuilder.build();
        // Registered so the finder set is cleaned up if the run fails before it is disposed after
        // the region search.
        tom.registerCleanupable(finder);

        // The total match count is used only as the denominator of read progress.
        int count = matchList.getMatchCount();
        int counter = 0;

        // prepare masking track

        List<MatchListIteratorRegion> regions = getOrderedAndNonOverlappingRegionsFromSingleChromosomeMaskingTrack(maskingTrack);
        // Index of the current masking region. It only moves forward, so each match is compared
        // with the region reached by earlier matches and never with an earlier region.
        int rIdx = 0;
        // Default model-free variant parameters supply only the offset by which each masking
        // region is widened on both sides.
        ModelFreeVariantParameters mfvparams = new ModelFreeVariantParameters(new AlgoParameters());
        mfvparams.setToDefault();

        // Reset so repeated runs of the same alglet do not add up.
        totalLongReads = 0;

        // Reading matches takes the first 0.2 of progress; the later stages take 0.3, 0.3, 0.1,
        // 0.05 and 0.05, summing to 1.
        Activity childReads = activity.getChildActivity(0.2);
        for (ScatteredLocalAlignment match : matchList) {
            // find region for this read or read pair
            int matchMinPos = match.getMainStartPosition();
            int matchMaxPos = match.getMainEndPosition();
            int readLength = 0;
            // Widens the match span to where each child read would start and end if its unaligned
            // bases lay on the reference, and sums the read lengths from the separators. For
            // example, a child aligned from reference position 1000 whose match starts at read
            // offset 30, with its read section starting at separator 0, starts at 970.
            for ( int childReadIndex = 0; childReadIndex < match.getChildLocalAlignmentCount(); ++childReadIndex ){
                BasicLocalAlignment childRead = match.getChildLocalAlignment( childReadIndex );
                int referenceSequenceStart = childRead.getMainStartPosition();
                int readSequenceStart = match.getChildLocalAlignmentSeparator( childReadIndex );
                int matchStart = childRead.getMatchStartPosition();
                int childReadStart = referenceSequenceStart - ( matchStart - readSequenceStart );
                if ( childReadStart < matchMinPos ) matchMinPos = childReadStart;
                int referenceSequenceEnd = childRead.getMainEndPosition();
                int readSequenceEnd = match.getChildLocalAlignmentSeparator( childReadIndex + 1 );
                int matchEnd = childRead.getMatchEndPosition();
                int childReadEnd = referenceSequenceEnd - ( matchEnd - readSequenceEnd );
                if ( childReadEnd > matchMaxPos ) matchMaxPos = childReadEnd;
                readLength += readSequenceEnd - readSequenceStart;
            }

            // Matches whose reads total more than 5000 bases are not given to the finders; they
            // are only counted, as two reads for a paired-end match and one otherwise.
            if (readLength <= 5000) {
                Region matchRegion = new Region(new SimpleInterval(matchMinPos, matchMaxPos));
                rIdx = this.getNextRegionIndex(regions, rIdx, matchRegion);
                // With regions present, a match is a target if it overlaps the current region
                // widened by the masking offset. With an empty region list nothing is a target,
                // and the size check keeps regions.get from being called on that empty list.
                boolean isTarget = regions != null && regions.size() > 0 && matchRegion.getIntersection(new Region(new SimpleInterval(regions.get(rIdx).getStart() - mfvparams.maskingRegionExtensionOffset.get(), regions.get(rIdx).getEnd() + mfvparams.maskingRegionExtensionOffset.get()))) != null;
                // A null region list means there is no usable masking track, so every match of
                // suitable length is added.
                if (regions == null || isTarget) {
                    finder.addMatch(match);
                }
            } else {
                int numberOfReads = match instanceof PairedEndLocalAlignment ? 2 : 1;
                this.totalLongReads += numberOfReads;
            }
            ++counter;
            // Every 1024 matches the run checks for cancellation and updates progress, which keeps
            // the cost per match low.
            if ((counter & 1023) == 0) {
                childReads.checkStop();
                childReads.setProgress((double) counter / (double) count);
            }
        }
        doneActivity(childReads);

        Activity childCutoffs = startActivity(activity, "Calculate cutoffs", 0.3);
        // Cutoffs use the p-value parameter, so they are computed after all matches are added and
        // before regions are searched.
        finder.calcCutoff(pValue, childCutoffs);
        doneActivity(childCutoffs);

        Activity findingRegions = startActivity(activity, "Searching signatures", 0.3);
        SignatureList.Builder builder = SignatureList.createBuilder(finder);
        tom.registerCleanupable(builder);
        // The finder set writes signatures into the builder and is disposed right after, since it
        // is no longer needed.
        finder.findAbberantRegions(findingRegions, matchList, main, builder);
        tom.disposeCleanupable(finder);
        doneActivity(findingRegions);

        Activity analysingSignatures = startActivity(activity, "Sorting signatures", 0.1);
        // finish produces the signature list, which replaces the builder as the object the manager
        // cleans up.
        SignatureList signatures = builder.finish(analysingSignatures);
        tom.disposeCleanupable(builder);
        tom.registerCleanupable(signatures);
        doneActivity(analysingSignatures);

        Activity linkingSignaturesActivity = startActivity(activity, "Linking signatures", 0.05);
        // Links signatures, then converts the linkages into variants, passing the minimum number
        // of reads.
        List<Set<SignatureLinkage>> linkages = SignatureLinker.link(signatures, linkingSignaturesActivity);

        Activity convertSignatures = startActivity(activity, "Converting Signatures", 0.05);

        VariantList variants = SignaturesToVariantsConverter.createVariants(linkages, signatures, minReads, convertSignatures);
        tom.registerCleanupable(variants);
        doneActivity(linkingSignaturesActivity);

        // Each list is deregistered from the object manager once posted, so the manager does not
        // clean up an object that has been posted.
        this.getSignatureOutputChannel().startPosting();
        this.getSignatureOutputChannel().postOutputObject(signatures);
        tom.deregisterCleanupable(signatures);
        this.getSignatureOutputChannel().endPosting();

        this.getVariantOutputChannel().startPosting();
        this.getVariantOutputChannel().postOutputObject(variants);
        tom.deregisterCleanupable(variants);
        this.getVariantOutputChannel().endPosting();
    }

    public long getTotalLongReads() {
        return this.totalLongReads;
    }

    /**
     * Advances the index past regions that end before the read's first position, stopping at the
     * last region, and returns -1 for a null list. For example, with regions 100-200 and 500-600
     * and a read at 300-350, index 0 moves to 1.
     */
    private int getNextRegionIndex(List<MatchListIteratorRegion> regions, int index, Region readRegion) {
        if (regions == null) {
            return -1;
        }
        while (index + 1 < regions.size() && regions.get(index).getEnd() < readRegion.getFirstPos().getMin()) {
            ++index;
        }

        return index;
    }

    /**
     * Returns null, which turns masking off, when there is no masking track or its genome does not
     * have exactly one chromosome. Otherwise it collects the intervals of all features on that
     * chromosome, merges overlaps into ordered intervals, and returns them as a list that may be
     * empty.
     */
    private List<MatchListIteratorRegion> getOrderedAndNonOverlappingRegionsFromSingleChromosomeMaskingTrack(FeatureTrack maskingTrack) {
        List<MatchListIteratorRegion> regions = null;
        if (maskingTrack != null && maskingTrack.getGenome().size() == 1) {
            Chromosome chr = maskingTrack.getGenome().chromosome(0);
            List<Interval> intervals = CreateList.of();
            FeatureTracklet maskTracklet = maskingTrack.getTracklet(chr);
            for (Feature f : IteratorTools.foreach(maskTracklet.asFeatureIterable().getFeatureIterator())) {
                IteratorTools.addAll(f.getRegion().getIntervalIterator(), intervals);
            }
            regions = CreateList.of();
            if (!intervals.isEmpty()) {
                Region regionWithoutOverlaps = RegionTools.getOrderedRegionWithoutOverlaps(new Region(intervals));
                for (Interval interval : regionWithoutOverlaps) {
                    regions.add(new MatchListIteratorRegionImpl(interval.getFirstPos().getMin(), interval.getLastPos().getMax(), false));
                }
            }
        }
        return regions;
    }

    /**
     * Creates a child activity that takes the given share of the parent's progress and labels it
     * with the stage name.
     */
    private Activity startActivity(Activity activity, String msg, double ratio) {
        Activity child = activity.getChildActivity(ratio);
        child.setCurrentActivity(msg);
        return child;
    }

    /**
     * Checks for cancellation before marking the stage complete, so a stop request can end the run
     * between stages.
     */
    private void doneActivity(Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1);
    }

}
