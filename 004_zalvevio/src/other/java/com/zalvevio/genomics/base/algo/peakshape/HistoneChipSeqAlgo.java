/*
 * Learns a peak-shape filter from ChIP-seq read mappings, with optional controls, over the regions
 * of a feature track, then scores those regions to post a classified feature track. calculate
 * prepares chip and control inputs, extracts a fixed-width profile per region, keeps up to 400
 * non-overlapping, enriched, mid-length regions as training data, optimizes and rescales a filter,
 * and scores every region against a z-test threshold. Which optional outputs (QC report, filter
 * plot, per-region graphlet tracks) are produced is decided by flags that
 * alignParametersToChannelUse writes into the parameters. Permissions taken on the inputs and
 * region track are released in a finally block.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSOptimizePositiveAndNegatives;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class HistoneChipSeqAlgo extends Algo
{
    public static final String histoneChipSeqName = "Histone ChIP-Seq";
    /**
     * Reported by getVersion.
     */
    public static final double version = 0.14;

    public static long serialVersionUID = -4374045656003662639L;
    public static final ChannelDescription<ReadMappingObject> chipInputChannel = PKSTools.CHIPSEQ_CHIP_INPUT;
    /**
     * The classified output is declared with Multiplicity.ONE, matching the single FeatureTrack
     * that calculate posts to it.
     */
    public static final ChannelDescription<FeatureTrack> classifiedChannel = new ChannelDescription<FeatureTrack>("Classified",
            "Classified", FeatureTrack.class, "classified", Multiplicity.ONE);
    public static final ChannelDescription<Report> reportChannel = PKSTools.REPORT_OUTPUT;
    public static final ChannelDescription<Plot> filterChannel = PKSTools.FILTER_OUTPUT;
    /**
     * Unlike the classified channel, no multiplicity is given here, and calculate posts a whole
     * list of graphlet tracks to this channel.
     */
    public static final ChannelDescription<GraphletTrack> peakShapeChannel = new ChannelDescription<GraphletTrack>("Peak shape", 
            "Peak shape", GraphletTrack.class, "peak-shape");

    /**
     * Registers the single read-mapping input channel and the four output channels: classified,
     * report, filter and peak shape.
     */
    public HistoneChipSeqAlgo(ApplicationContext context)
    {
        super(context);
        addInputChannel(chipInputChannel.createDefaultInputChannel());
        addOutputChannel(classifiedChannel.createDefaultOutputChannel());
        addOutputChannel(reportChannel.createDefaultOutputChannel());
        addOutputChannel(filterChannel.createDefaultOutputChannel());
        addOutputChannel(peakShapeChannel.createDefaultOutputChannel());
    }
    
    /**
     * Each caller builds a fresh interpreter over the current parameters, so values put through
     * one interpreter are read back by later ones only through those parameters.
     */
    protected HistoneChipSeqInterpreter createInterpreter(final AlgoParameters parameters)
    {
        return new HistoneChipSeqInterpreter(parameters);
    }

    @Override
    public String getName()
    {
        return histoneChipSeqName;
    }

    @Override
    public String getClassKey()
    {
        return "histone_chip_seq";
    }
    
    @Override
    public double getVersion()
    {
        return version;
    }
    
    @Override
    public void checkParametersAndInput(final Target<String> target)
    {
        // Resolves the region track named in the parameters; when it is missing, a single message
        // is reported and no genome check is done.
        final HistoneChipSeqInterpreter parametersInterpreter = createInterpreter(getParameters());
        final FeatureTrack gene = (FeatureTrack) parametersInterpreter.geneTrack.getClcObject(getApplicationContext());
        if (gene != null) {
            final Genome geneGenome = gene.getGenome();
            final List<ClcObject> inputs = CreateList.from(getInputObjectsIterator());
            for (final ClcObject input: inputs)
            {
                // One message is added per incompatible input, so several mismatched inputs put
                // the same message several times.
                if (!geneGenome.isCompatible(ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(input)).genome))
                    target.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
            }   
        }
        else
            target.put("No region to apply the filter was specified");
    }
    
    @Override
    public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> usedOutputChannels,
            final Target<String> errorMessageTarget)
    {
        final HistoneChipSeqInterpreter parametersInterpreter = createInterpreter(getParameters());
        // The three flags set here are read in calculate to decide whether the report, filter plot
        // and peak-shape tracks are built.
        parametersInterpreter.createReport.put(usedOutputChannels.contains(reportChannel));
        parametersInterpreter.saveFilter.put(usedOutputChannels.contains(filterChannel));
        parametersInterpreter.saveScore.put(usedOutputChannels.contains(peakShapeChannel));
    }

    @Override
    public void calculate(final OutputHandler outputHandler, final CallableExecutor executor) throws AlgoException, InterruptedException
    {
        final Activity activity = super.getActivity();
        final PKSFacade facade = PKSFacade.getInstance();
        final HistoneChipSeqInterpreter parametersInterpreter = createInterpreter(getParameters());
        final FeatureTrack geneTrack = (FeatureTrack) parametersInterpreter.geneTrack.getClcObject(getApplicationContext());
        final Genome genome = geneTrack.getGenome();
        // Number of bins per input in each profile; a profile holds width entries for each bounded
        // input, chip inputs first and control inputs after them.
        final int width = 20;
        // number of iterations used to optimize the score function
        final int nIterationsOptimize = 200;
        final List<ClcObject> inputs = CreateList.from(getInputObjectsIterator());
        final List<ClcObject> controls = CreateList.from(parametersInterpreter.control
                .getClcObjects(getApplicationContext()));
        final List<ClcObject> allInputs = CreateList.asConcatenationOf(inputs, controls);
        // Requires at least one input object, since the name is taken from the first one.
        final String outputName = geneTrack.getName() + " - " + inputs.get(0).getName();
        final ClcObjectPermissionHolder permissionsHolder = new ClcObjectPermissionHolder(this);
        // estimated total amount of work, used to scale the child activities
        double numberOfWorkUnits;
        
        permissionsHolder.addController(allInputs);
        permissionsHolder.addController(geneTrack);
        // Base work is 1.5 for input preparation, 0.2 for profile extraction and 2.0 for scoring,
        // which sum to 3.7; saving graphlets adds 3.0.
        numberOfWorkUnits = 3.7;
        if (parametersInterpreter.saveScore.get())
        {
            // add an estimate for the number of work units the save step will take
            numberOfWorkUnits = numberOfWorkUnits + 3;
        }
        try
        {
            // extract the data that we will train filter on
            final PKSBoundedInputMapping inputMapping = facade.prepareInput().ofBroadPeakChIPseq(inputs)
                    .activity(activity.getChildActivity(1.5 / numberOfWorkUnits * inputs.size() / allInputs.size())).call();
            final PKSBoundedInputMapping controlMapping = facade.prepareInput().ofBroadPeakChIPseq(controls)
                    .activity(controls.isEmpty() ? NullActivity.INSTANCE : activity.getChildActivity(1.5 / numberOfWorkUnits * controls.size() / allInputs.size()))
                    .call();
    
            // The combined mapping is used later for the filter plot and for the input types given
            // to the graphlet step.
            final PKSBoundedInputMapping mapping = PKSBoundedInputTools.concatenate(inputMapping, controlMapping);
                              
            permissionsHolder.increaseUsage(geneTrack);
            final List<PKSChIPSeqStats> stats = inputMapping.getStats();
            final List<PKSChIPSeqStats> stats2 = controlMapping.getStats();
            // Bounded inputs are ordered chip first, then control, which fixes the layout of each
            // extracted profile.
            final List boundedInputs = CreateList.asConcatenationOf(inputMapping.getBoundedInputs(),
                    controlMapping.getBoundedInputs());
            
            permissionsHolder.increaseUsage(geneTrack);
            final ProfileList profiles = PKSFacade.getInstance().extractProfiles().input(boundedInputs).regions(geneTrack)
                    .extractResize(width).activity(activity.getChildActivity(0.2 / numberOfWorkUnits)).call();         
            final int nProfiles = profiles.size();
            // With fewer than 10 profiles no filter is trained; the run ends early after an
            // optional QC report, and the finally block still releases permissions.
            if (nProfiles < 10) {
                // we cannot train a filter. Display message
                final String msg = "The algorithm could not find an initial set of peaks to train the filter.";
                outputHandler.postMessage(msg, this);
                activity.setProgress(1.0);
            
                // if required, post QC report
                if (parametersInterpreter.createReport.get()) {
                    postQcReport(outputHandler, parametersInterpreter, outputName, stats, stats2);
                }
                return;
            }

            // get the profiles within the initial set
            activity.setCurrentActivity("Learning peak shapes");
            // Region lengths come back sorted ascending, so the elements at one quarter and three
            // quarters of the list are the quartiles; with 8 lengths these are indices 2 and 6.
            final List<Integer> lengths = collectPeakLengths(geneTrack);
            final int lowerQuantile = lengths.get(lengths.size() / 4);
            final int upperQuantile = lengths.get(3 * lengths.size() / 4);
            // Kept in the natural ordering of ScoredRegion; trimming always removes first(), so
            // the regions at the start of that ordering are dropped.
            final SortedSet<ScoredRegion> subsetPeaks = new TreeSet<ScoredRegion>();
            ScoredRegion lastRegion = null;
            // Advanced once per track item in the same chromosome and cursor order used for
            // extraction, so it relies on the profiles being listed in that order and count.
            final Iterator<double[]> profileIterator = profiles.iterator();
            final int subSetSize = 400;

            for (final Chromosome chr : genome.getChromosomes()) {
                final Tracklet tracklet = geneTrack.getTracklet(chr);
                final TrackCursor cursor = tracklet.getCursor();
                while (cursor.hasNext()) {
                    final TrackItem item = cursor.next();                     
                    double[] profile = profileIterator.next();
                    // Median smoothing is applied before the sums, so both the enrichment test and
                    // the stored training profile use the smoothed values.
                    profile = smoothProfile(profile);
                    // s1 sums the chip part of the profile: with 2 chip inputs and width 20 this
                    // is entries 0 to 39, and s2 is everything after.
                    final double s1 = LinearAlgebra.sum(profile, 0, width * inputMapping.getBoundedInputs().size());
                    final double s2 = LinearAlgebra.sum(profile, width * inputMapping.getBoundedInputs().size(), profile.length);
                    final ScoredRegion scoredRegion = new ScoredRegion(profile, (Feature) item.get(), chr, s1);
                    final int regionLength = scoredRegion.getEnd() - scoredRegion.getStart();
                    // An overlap drops both regions: the previous one is removed from the subset
                    // (a no-op if it was never added) and the current one is not added.
                    if (scoredRegion.overlaps(lastRegion)) {
                        // overlaps the previous region: drop that one and skip this one
                        subsetPeaks.remove(lastRegion);
                    }
                    else if ((controlMapping.getBoundedInputs().size() == 0 || s1 / inputMapping.getBoundedInputs().size() >= s2 / controlMapping.getBoundedInputs().size()) &&
                        (regionLength >= lowerQuantile) && (regionLength <= upperQuantile))
                    {
                        subsetPeaks.add(scoredRegion);
                        // Holds at most subSetSize + 1 regions during the scan; the final trim
                        // below brings it to subSetSize.
                        if (subsetPeaks.size() > subSetSize + 1)
                        {
                            subsetPeaks.remove(subsetPeaks.first());
                        }    
                    }
                    // lastRegion becomes the region with the furthest end seen so far, even when
                    // the current one was skipped, so a chain of mutually overlapping regions is
                    // dropped entirely.
                    if (lastRegion == null || scoredRegion.getEnd() > lastRegion.getEnd())
                        lastRegion = scoredRegion;
                }
            }
            
            if (subsetPeaks.size() > subSetSize)
            {
                subsetPeaks.remove(subsetPeaks.first());
            }
            // Each training profile holds boundedInputs.size() * width entries, the same layout as
            // the extracted profiles.
            final ProfileList.ProfileListBuilder builder = new ProfileList.ProfileListBuilder(boundedInputs.size() * width);
            for (final ScoredRegion region: subsetPeaks)
                builder.add(region.getProfile());
            final ProfileList initialSet = builder.done();
            
            // The quartile, enrichment and overlap filters can leave fewer than 10 regions even
            // when enough profiles exist, so the same early exit is repeated.
            if (initialSet.size() < 10)
            {
                // we cannot train a filter. Display message
                final String msg = "The algorithm could not find an initial set of non-overlapping regions to train the filter.";
                outputHandler.postMessage(msg, this);
                activity.setProgress(1.0);
                // if required, post the QC report
                if (parametersInterpreter.createReport.get()) {
                    postQcReport(outputHandler, parametersInterpreter, outputName, stats, stats2);
                }
                return;
            }

            // initialize and optimize score function
            final PKSOptimizePositiveAndNegatives opt = new PKSOptimizePositiveAndNegatives(initialSet, null, width,
                    inputMapping.getBoundedInputs().size(), controlMapping.getBoundedInputs().size(),
                    nIterationsOptimize);
            // minValue is taken before any rescaling; the rescaling below multiplies by a positive
            // factor, so the sign test on minValue still holds afterwards.
            final double[] filter = opt.optimizeExpCtr().done();
            final double minValue = LinearAlgebra.min(filter);
            // reduce magnitude
            double mag = LinearAlgebra.pNorm(filter, 0, filter.length, 1.0);
            // Scales down only when the mean absolute entry exceeds 10: a length-40 filter with
            // 1-norm 800 has mean 20 and is multiplied by 10 / 800, giving 1-norm 10.
            if (mag / filter.length > 10.0)
            {
                LinearAlgebra.multiplyVector(filter, 10.0 / mag);
            }
            
            // shift upwards if any entries are negative, then rescale to the original 1-norm
            if (minValue < 0.0)
            {                
                // Since the minimum is negative, m is twice its magnitude, so the smallest entry
                // becomes positive: a minimum of -0.5 gives m = 1.0 and a new minimum of 0.5.
                final double m = -2.0 * Math.min(LinearAlgebra.min(filter), 0.0);
                LinearAlgebra.add(filter, m, 0, filter.length);
                // Rescales so the shifted filter's 1-norm equals mag.
                mag /= LinearAlgebra.pNorm(filter, 0, filter.length, 1.0);
                LinearAlgebra.multiplyVector(filter, mag);
            }
                
            // find the threshold a region's score must reach to be classified
            final double thres = MachineLearningUtils.getZtestQuantile(parametersInterpreter.pval.get());                
            // score the regions with the learned filter
            final FeatureTrack features = PKSFacade.getInstance().scoreRegions().input(boundedInputs).filterResize(filter)
                    .regions(geneTrack).minScore(thres).name(outputName + " (Classified)").activity(activity.getChildActivity(2.0 / numberOfWorkUnits)).history(this).call();
            
            post(classifiedChannel, outputHandler, features);
            
            // if required, post the QC Report
            if (parametersInterpreter.createReport.get()) {
                postQcReport(outputHandler, parametersInterpreter, outputName, stats, stats2);
            }

            // if required, save the filter
            if (parametersInterpreter.saveFilter.get())
            {   
                // The plot is built from the final rescaled filter and the combined chip and
                // control mapping.
                final Plot plot = PKSTools.saveAsPlot(outputName + " (Peak shape filter)", DSPChunk.wrap(filter), mapping, 1, PKSTools.Mode.REGION); 
                // History is added inside a no-undo block; the report and the graphlet renaming
                // follow the same start and end pattern.
                plot.startNoUndoBlock();
                plot.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(plot, this, parametersInterpreter.getKeysToIgnoreInHistory()));
                plot.endNoUndoBlock();
                post(filterChannel, outputHandler, plot);
            }
            
            // if required, save score for each region
            if (parametersInterpreter.saveScore.get())
            {
                // Profiles are extracted again at the same width so that one graphlet track per
                // result can be posted to the peak-shape channel.
                final List<GraphletTrack> graphletList = facade.saveGraphlet().name(geneTrack.getName())
                        .input(boundedInputs, mapping.getTypes()).regions(geneTrack).extractResize(width)
                        .activity(activity.getChildActivity(3.0 / numberOfWorkUnits))
                        .historyIgnoring(this, parametersInterpreter.getKeysToIgnoreInHistory())
                        .call();
                for (final ClcObject obj: graphletList)
                {
                    obj.startNoUndoBlock();
                    // Each graphlet's existing name gets a suffix so it can be told apart from the
                    // classified output.
                    obj.setName(obj.getName() + " (Peak Shape)");
                    obj.endNoUndoBlock();
                }

                // post graphlet track
                post(peakShapeChannel, outputHandler, graphletList);
            }       
            activity.setProgress(1.0);
        }
        finally
        {
            // Runs on normal completion, on both early returns and on exceptions, releasing
            // controller permissions and clearing the DSPChunk cache.
            permissionsHolder.close();
            DSPChunk.clearCache();
        }
    }

    /**
     * Posts the QC report built from the ChIP and control statistics.
     */
    private void postQcReport(final OutputHandler outputHandler,
            final HistoneChipSeqInterpreter parametersInterpreter,
            final String outputName,
            final List<PKSChIPSeqStats> stats, final List<PKSChIPSeqStats> stats2) throws InterruptedException,
            AlgoException {
        // Chip statistics contribute broad-peak report elements and control statistics contribute
        // plain report elements, chip entries first.
        final List reportElement = CreateList.of();
        for (final PKSChIPSeqStats stat : stats) {
            reportElement.add(stat.getBroadPeakReportElement());
        }
        //add control stats
        for (final PKSChIPSeqStats stat2 : stats2)
        	reportElement.add(stat2.getReportElement());
        
        Report report = new SimpleReport(reportElement, "ChipSeqQCReport");
        report.startNoUndoBlock();
        report.setName(outputName + " (QC Report)");
        report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report, this,
                        parametersInterpreter.getKeysToIgnoreInHistory()));
        report.endNoUndoBlock();
        post(reportChannel, outputHandler, report);
    }

    /**
     * Walks the chromosomes and cursor items in the same order as calculate and returns the
     * lengths (end minus start) sorted ascending; the list is empty for a track with no items.
     */
    private List<Integer> collectPeakLengths(FeatureTrack gene) {
        final List<Integer> peakLengthList = new ArrayList<Integer>();
        for (final Chromosome chr : gene.getGenome().getChromosomes()) {
            final Tracklet tracklet = gene.getTracklet(chr);
            final TrackCursor cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                final TrackItem item = cursor.next();                     
                peakLengthList.add(item.getEnd() - item.getStart());
            }
        }
        Collections.sort(peakLengthList);        
        return peakLengthList;
    }
    
    // simple 5 point median smoothing
    static final double [] smoothProfile(final double [] profile)
    {
        final DSPChunk superChunk = DSPChunk.wrap(profile);                        
        return superChunk.smoothMedian(5).done();
    }
    
    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        // Delegates to createInterpreter so callers of the base class get the same interpreter
        // type used throughout this algorithm.
        return createInterpreter(parameters);
    }
}
